/*
 * Checks where a chat push ends up. With no screen open, each event's chat gets its own tray
 * notification, tagged by event id. It is titled with the event description, shows sender and
 * message, and opens ViewEventActivity for that event. While the event list is shown, a push
 * raises the unread count and importance flag and redraws the row. Once the event's chat is open,
 * the next message appears in its list and the tray stays empty.
 */
package com.brivodor.cast.jobs;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivodor.cast.Activities.ViewEventActivity;
import com.brivodor.cast.Activities.ViewEventsActivity;
import com.brivodor.cast.Helpers.AuthCredentialCache;
import com.brivodor.cast.Helpers.UnreadChatCountCache;
import com.brivodor.cast.Helpers.WebServiceHelper;
import com.brivodor.cast.Models.ChatMessage;
import com.brivodor.cast.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A chat push goes to the tray, to the event list's counts, or into the open chat. */
public class PushTest extends PushHost {
    @Test
    public void chatWithNoScreenGoesToTray() {
        startBus();
        // Marked important, so this one must post with high priority; the second push, for another
        // event, gets a notification of its own.
        chat("e9", "m1", "hi", "true");
        chat("e8", "m2", "yo", "false");
        Notification n = posted("chat:e9");
        assertEquals("Picnic", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bo: hi", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Notification.PRIORITY_HIGH, n.priority);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ViewEventActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("e9", open.getStringExtra("eventid"));
        assertEquals("e8", shadowOf(posted("chat:e8").contentIntent).getSavedIntent().getStringExtra("eventid"));
    }

    @Test
    public void chatOnEventListCountsThenOpenChatShowsIt() {
        signIn("5550004444", "Ann", "Lee");
        String[] id = {null};
        WebServiceHelper.createEvent("Picnic", AuthCredentialCache.getApiKey(),
                r -> id[0] = r.optJSONObject("event").optString("id"), e -> { });
        await("event", () -> id[0] != null);
        startBus();
        ActivityController<ViewEventsActivity> list = Robolectric.buildActivity(ViewEventsActivity.class).setup();
        ListView events = list.get().findViewById(R.id.eventList);
        await("event listed", () -> events.getAdapter().getCount() == 1);
        chat(id[0], "m1", "hi", "true");
        // Reads the counts through a separate cache instance over the application, not through the
        // list.
        UnreadChatCountCache unread = new UnreadChatCountCache(app);
        await("row redrawn", () -> "1".equals(((TextView) events.getChildAt(0).findViewById(R.id.eventItemChatCount)).getText().toString()));
        assertEquals(1, unread.getUnreadChats(id[0]));
        assertTrue(unread.getImportantUnreadFlag(id[0]));
        // Opening the row and then pausing the list leaves the event's chat as the screen in
        // front.
        events.performItemClick(null, 0, 0);
        list.pause();
        Activity event = follow(list.get());
        ListAdapter chats = ((ListView) event.findViewById(R.id.messageListView)).getAdapter();
        chat(id[0], "m2", "see you", "false");
        await("chat shown", () -> {
            for (int i = 0; i < chats.getCount(); i++) {
                if ("see you".equals(((ChatMessage) chats.getItem(i)).getMessage())) {
                    return true;
                }
            }
            return false;
        });
        // Neither push made while a screen was showing reached the tray.
        assertTrue(tray().getAllNotifications().isEmpty());
    }
}
