/*
 * Fills an UnreadChatCountCache for two events and reads it back through a second instance built
 * on the same context, which shows that the values outlast the instance. It then clears one event.
 */
package com.brivodor.cast.Helpers;

import com.brivodor.cast.AppHarness;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** UnreadChatCountCache: counts per event, the important flag, clearing resets both. */
public class UnreadChatCountCacheTest extends AppHarness {
    @Test
    public void countsFlagsAndClears() {
        UnreadChatCountCache cache = new UnreadChatCountCache(app);
        cache.incrementUnreadChats("e1");
        cache.incrementUnreadChats("e1");
        cache.incrementUnreadChats("e2");
        cache.setImportantUnreadFlag("e1");
        // A new instance sees the counts and flags, so they are stored outside the object itself.
        UnreadChatCountCache reopened = new UnreadChatCountCache(app);
        assertEquals(2, reopened.getUnreadChats("e1"));
        assertEquals(1, reopened.getUnreadChats("e2"));
        assertTrue(reopened.getImportantUnreadFlag("e1"));
        assertFalse(reopened.getImportantUnreadFlag("e2"));
        // Clearing through the first instance resets both the count and the important flag for e1.
        cache.clearUnreadChats("e1");
        assertEquals(0, cache.getUnreadChats("e1"));
        assertFalse(cache.getImportantUnreadFlag("e1"));
        // Clearing e1 leaves e2 untouched.
        assertEquals(1, cache.getUnreadChats("e2"));
    }
}
