/*
 * Callbacks through which EventCache reports events it has updated or newly created.
 */
package com.brivodor.cast.Models;

public interface EventCacheListener extends CastCache.CastCacheListener {
    void onEventCacheEventUpdated(Event event);
    void onEventCacheEventCreated(Event newEvent);

}
