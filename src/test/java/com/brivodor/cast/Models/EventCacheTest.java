/*
 * Tests EventCache's static state against the server. The paging test creates events through
 * Server.event with the signed-in user's key and then waits with await, because refreshEvents
 * answers asynchronously. The other two tests feed JSON straight into fromJSON. They check that
 * fromJSON keeps one Event object per id, that listeners hear a created notice followed by an
 * updated notice, and that events without lastActivity sort after dated ones.
 */
package com.brivodor.cast.Models;

import com.brivodor.cast.AppHarness;
import com.brivodor.cast.Helpers.AuthCredentialCache;
import com.brivodor.cast.Helpers.RequestThrottler;
import com.brivodor.cast.jobs.Server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** EventCache rules: paging by continuation token, one instance per id with created/updated notices, activity order. */
public class EventCacheTest extends AppHarness {
    /**
     * Every event gets the fixed creator "u0". A null lastActivity leaves the key out entirely,
     * which gives the sort test an event that has no activity time.
     */
    private static JSONObject json(String id, String description, String lastActivity) throws Exception {
        JSONObject event = new JSONObject().put("id", id).put("description", description).put("creator", "u0");
        return lastActivity == null ? event : event.put("lastActivity", lastActivity);
    }

    @Test
    public void pagesFollowTheContinuationToken() throws Exception {
        signIn("5550120001", "Pat", "Ito");
        // Eleven events against a first page of 10 leave exactly one event for a second page, so
        // hasMoreEvents must be true after the first load.
        for (int i = 0; i < 11; i++) {
            Server.event(AuthCredentialCache.getApiKey(), "E" + i);
        }
        EventCache.refreshEvents(false);
        await("first page", EventCache::isLoaded);
        assertEquals(10, EventCache.getEventsSortedByActivity().size());
        assertTrue(EventCache.hasMoreEvents());
        // A reload from the start, as on coming back to the list, asks for the first page again.
        String newest = Server.event(AuthCredentialCache.getApiKey(), "E11");
        set(EventCache.class, null, "listThrottler", new RequestThrottler(-1));
        EventCache.refreshEvents(false);
        // Waits for E11 instead of isLoaded, because isLoaded is already true from the first load;
        // only the new event shows that the reload has answered.
        await("first page again", () -> EventCache.getEvent(newest) != null);
        assertTrue(EventCache.hasMoreEvents());
        // With 12 events and pages of 10, the next page holds 2 events; after it arrives
        // hasMoreEvents turns false and the cache holds all 12.
        EventCache.refreshEvents(true);
        await("last page", () -> !EventCache.hasMoreEvents());
        assertEquals(12, EventCache.getEventsSortedByActivity().size());
    }

    @Test
    public void fromJsonKeepsOneInstanceAndTellsListeners() throws Exception {
        List<String> heard = new ArrayList<>();
        EventCacheListener listener = new EventCacheListener() {
            public void onEventCacheEventUpdated(Event event) { heard.add("updated " + event.getDescription()); }
            public void onEventCacheEventCreated(Event event) { heard.add("created " + event.getDescription()); }
            public void onCastCacheInitialLoadComplete() { }
        };
        EventCache.addListener(listener);
        // The first call wraps the event under an "event" key and the second call passes the bare
        // object, so fromJSON must accept both forms; the shared id "e1" makes the second call
        // update the first object.
        Event first = EventCache.fromJSON(new JSONObject().put("event", json("e1", "Old", null)));
        Event second = EventCache.fromJSON(json("e1", "New", null));
        assertSame(first, second);
        assertSame(first, EventCache.getEvent("e1"));
        assertEquals("New", first.getDescription());
        // Notices come in call order: created for the unseen id, then updated, carrying the
        // already-replaced description.
        assertEquals(List.of("created Old", "updated New"), heard);
    }

    @Test
    public void sortedByActivityNewestFirst() throws Exception {
        // c is one minute newer than a, and b has no lastActivity, so the expected order is c, a,
        // b.
        EventCache.fromJSON(json("a", "A", "2015-03-01T10:00:00.000Z"));
        EventCache.fromJSON(json("b", "B", null));
        EventCache.fromJSON(json("c", "C", "2015-03-01T10:01:00.000Z"));
        List<String> order = new ArrayList<>();
        for (Event event : EventCache.getEventsSortedByActivity()) {
            order.add(event.getId());
        }
        assertEquals(List.of("c", "a", "b"), order);
    }
}
