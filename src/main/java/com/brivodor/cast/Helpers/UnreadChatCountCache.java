/*
 * Persists, per event id, a count of unread chats and an important-unread flag in the shared
 * preferences file, under keys built from the event id. Incrementing also stamps the cached
 * event's last activity time. Clearing resets both the count and the flag in one commit.
 */
package com.brivodor.cast.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;

import com.brivodor.cast.Models.Event;
import com.brivodor.cast.Models.EventCache;

/**
 * Persistent cache for tracking how many chats of each event have not yet been read.
 */
public class UnreadChatCountCache {
    protected SharedPreferences prefs;

    public UnreadChatCountCache(Context context) {
        prefs = context.getSharedPreferences("com.brivodor.eventapp", Context.MODE_PRIVATE);
    }

    protected String cacheKey(String eventId) {
        return "chats:" + eventId;
    }

    protected String importantCacheKey(String eventId) { return "importantchats:" + eventId; }

    public void incrementUnreadChats(String eventId) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // A missing key reads as 0, so the first chat for an event stores 1.
        prefsEditor.putInt(cacheKey(eventId), prefs.getInt(cacheKey(eventId), 0) + 1);
        prefsEditor.commit();

        Event event = EventCache.getEvent(eventId);
        // An event that is not in EventCache only gets its counter bumped.
        if (event != null) {
            Time now = new Time();
            now.setToNow();
            event.setLastActivity(now);
        }
    }

    public void setImportantUnreadFlag(String eventId) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(importantCacheKey(eventId), true);
        prefsEditor.commit();
    }

    public boolean getImportantUnreadFlag(String eventId) {
        return prefs.getBoolean(importantCacheKey(eventId), false);
    }

    public int getUnreadChats(String eventId) {
        return prefs.getInt(cacheKey(eventId), 0);
    }

    public void clearUnreadChats(String eventId) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(cacheKey(eventId), 0);
        // Clearing writes 0 and false instead of removing the keys, which reads back the same as
        // never set.
        prefsEditor.putBoolean(importantCacheKey(eventId), false);
        prefsEditor.commit();
    }
}
