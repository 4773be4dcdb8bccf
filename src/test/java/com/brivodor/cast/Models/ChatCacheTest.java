/*
 * Exercises the ChatCache owned by an Event in three ways: parsing JSON into ChatMessage objects,
 * parsing a push Bundle, and loading from the test server set up through EventHarness. The JSON
 * tests check that messages merge by id, the Bundle test checks its string flags, and the loading
 * test checks that loadLatest reports to its listener only the messages not already held.
 */
package com.brivodor.cast.Models;

import android.os.Bundle;

import com.brivodor.cast.jobs.EventHarness;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** ChatCache: one message per id, only new messages reported, push payload flags and type. */
public class ChatCacheTest extends EventHarness {
    /**
     * Each onReceivedMessages call adds one batch, so the list's size counts the reports.
     */
    private final List<List<ChatMessage>> reports = new ArrayList<>();
    private final ChatCacheListener listener = new ChatCacheListener() {
        public void onReceivedMessages(Event e, List<ChatMessage> messages) { reports.add(messages); }
        public void onCastCacheInitialLoadComplete() { }
    };

    /** fromJSON: a known id updates the same message (also inside a {"message": ...} wrapper), no duplicate. */
    @Test
    public void fromJsonReusesMessagePerIdAndUnwraps() throws Exception {
        ChatCache cache = new Event("e", "x").getChatCache();
        ChatMessage first = cache.fromJSON(new JSONObject("{id:'m1',userId:'u1',userFullName:'Bo Bell',"
                + "message:'hi',sentAt:'2030-01-01T10:00:00.000Z',sms:true}"));
        // Same id, a later sentAt, a type, no message or sms field, and the whole object wrapped
        // under message.
        ChatMessage again = cache.fromJSON(new JSONObject("{message:{id:'m1',sentAt:'2030-01-01T10:05:00.000Z',type:'chat-image'}}"));
        assertSame(first, again);
        assertEquals(1, cache.getChats().size());
        // Fields missing from the update behave differently: message keeps "hi", while sms becomes
        // false.
        assertEquals("hi", again.getMessage());
        assertFalse(again.isSms());
        assertEquals("chat-image", again.getType());
        // The minute of 5 shows that sentAt took the 10:05 value.
        assertEquals(5, again.getSentAt().minute);
    }

    /** fromBundle: "true" strings set important/sms; chatType wins over type. */
    @Test
    public void fromBundleTakesStringFlagsAndChatTypeOverType() {
        Bundle push = new Bundle();
        push.putString("id", "m2");
        push.putString("userId", "u1");
        push.putString("message", "late");
        push.putString("important", "true");
        push.putString("sms", "true");
        push.putString("type", "chat");
        // Both type and chatType are set, to show which of the two the message keeps.
        push.putString("chatType", "chat-partyvision");
        ChatMessage chat = new Event("e", "x").getChatCache().fromBundle(push);
        assertTrue(chat.isImportant());
        assertTrue(chat.isSms());
        assertEquals("chat-partyvision", chat.getType());
    }

    /** loadLatest: a second load reports only the message that arrived since. */
    @Test
    public void loadLatestReportsOnlyNewMessages() throws Exception {
        // Creates an event named Dinner on the test server through EventHarness, and host posts
        // one chat to it.
        setUpEvent(true, "Dinner");
        say(host, "one");
        // A new Event object for the server's event id, so its cache starts empty.
        Event event = new Event(id, "Dinner");
        event.getChatCache().addListener(listener);
        event.getChatCache().loadLatest();
        await("first load", () -> reports.size() == 1);
        say(host, "two");
        event.getChatCache().loadLatest();
        await("second load", () -> reports.size() == 2);
        assertEquals("one", reports.get(0).get(0).getMessage());
        // After the second load the cache holds both messages, but the listener is told only about
        // "two".
        assertEquals(1, reports.get(1).size());
        assertEquals("two", reports.get(1).get(0).getMessage());
        assertEquals(2, event.getChatCache().getChats().size());
    }
}
