/*
 * Drives EventApplication.postNotification with string-only Bundles and reads each result back
 * from the notification tray that PushHost exposes. The first test posts one push of each type and
 * checks the tag, title, text and priority it produces. The second sets the sound and vibrate
 * preferences, then checks the badge count, muting, the defaults of an important chat and clearing
 * by event. Both tests share the app context and the tray, so the order of posts within a test
 * matters.
 */
package com.brivodor.cast;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

import com.brivodor.cast.Activities.ViewEventsActivity;
import com.brivodor.cast.Helpers.DateBeautifier;
import com.brivodor.cast.Models.ParsedDate;
import com.brivodor.cast.jobs.PushHost;

import org.junit.Test;

import static com.brivodor.cast.MessageBusService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** EventApplication notification rules: per-type tags, texts, priorities, badge, mute, clearing, settings. */
public class EventApplicationTest extends PushHost {
    /**
     * Builds the payload from alternating key, value pairs, storing every value as a String; an
     * odd number of arguments would throw on the last key.
     */
    private void post(int type, String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) {
            b.putString(kv[i], kv[i + 1]);
        }
        EventApplication.postNotification(app, type, b);
    }

    /**
     * Fetches the notification posted under tag and compares title, text and priority; the tag is
     * also the assertion message, so a failed priority names the push that caused it.
     */
    private Notification check(String tag, String title, String text, int priority) {
        Notification n = posted(tag);
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(tag, priority, n.priority);
        return n;
    }

    /**
     * Posts a text chat for eventId, with muted and important given as the strings "true" or
     * "false".
     */
    private void chat(String eventId, String muted, String important) {
        post(MESSAGE_TYPE_CHAT, "eventId", eventId, "eventDescription", "Picnic", "userId", "u9", "userName", "Bo",
                "message", "hi", "chatType", "chat", "muted", muted, "important", important);
    }

    @Test
    public void eachTypeHasItsTagTextAndPriority() throws Exception {
        post(MESSAGE_TYPE_INVITE, "eventId", "e1", "eventDescription", "Picnic", "inviterName", "Bo", "inviterId", "u9");
        // Tags join the type name and the event id with a colon. Invites have priority 0, RSVPs
        // and event changes -1, and pin changes 1.
        check("invite:e1", "Bo", "Invited you to: Picnic", 0);
        post(MESSAGE_TYPE_RSVP, "eventId", "e2", "eventDescription", "Lunch", "message", "Bo is in", "userId", "u9");
        check("rsvp:e2", "Lunch", "Bo is in", -1);
        post(MESSAGE_TYPE_EVENT_CHANGE, "eventId", "e3", "eventDescription", "Hike", "userName", "Bo", "userId", "u9");
        check("event-change:e3", "Hike", "Updated by Bo", -1);
        post(MESSAGE_TYPE_PIN_CHANGE, "eventId", "e4", "eventDescription", "Tea", "pinType", "location", "pinData", "{\"shortName\":\"Cafe\"}");
        // A location pin's text uses the shortName taken from the JSON in pinData.
        check("pinChange:e4", "Tea", "is now at Cafe", 1);
        String time = "2031-03-05T19:30:00.000Z";
        post(MESSAGE_TYPE_PIN_CHANGE, "eventId", "e5", "eventDescription", "Tea", "pinType", "time", "pinData", time);
        // The expected text for a time pin comes from the same DateBeautifier call, so the check
        // does not depend on the current clock.
        check("pinChange:e5", "Tea", "is now at " + DateBeautifier.fromCalendar(ParsedDate.fromJsonString(time), true), 1);
        post(MESSAGE_TYPE_CHAT, "eventId", "e6", "eventDescription", "Picnic", "userName", "Bo", "chatType", "chat-image",
                "muted", "false", "important", "false");
        // A chat-image chat reads as a sent picture instead of the message text.
        check("chat:e6", "Picnic", "Bo sent a pic", 0);
        post(MESSAGE_TYPE_REENGAGEMENT, "message", "Come back");
        // Reengagement is tagged without an id and uses the message as its title with empty text;
        // tapping it opens ViewEventsActivity.
        Notification n = check("reengagement", "Come back", "", 0);
        assertEquals(ViewEventsActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void badgeMuteClearAndSoundSettings() {
        // commit() writes synchronously, so both settings are in place before the first post.
        app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                .putBoolean("importantNotificationsSoundPreference", false).putBoolean("notificationsVibratePreference", false).commit();
        chat("e1", "false", "false");
        Notification plain = posted("chat:e1");
        assertEquals(0, plain.number);
        // With both settings off, an ordinary chat keeps the default sound but not vibration, and
        // shows no badge number.
        assertEquals(Notification.DEFAULT_SOUND, plain.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
        chat("e1", "false", "false");
        // A second chat on the same event reuses the tag and raises the number to 2; await polls
        // because the update is not assumed to land at once.
        await("badge", () -> posted("chat:e1").number == 2);
        chat("e2", "true", "false");
        chat("e3", "false", "true");
        Notification urgent = posted("chat:e3");
        // An important chat, with the important-sound setting off, vibrates instead of sounding.
        assertEquals(Notification.DEFAULT_VIBRATE, urgent.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
        // A chat marked muted posts nothing at all.
        assertNull(tray().getNotification("chat:e2", EventApplication.NOTIFICATION_ID));
        post(MESSAGE_TYPE_PING, "fromUser", "u9", "fromUserName", "Bo", "message", "hi", "activityVerbPhrase", "eat");
        posted("ping:u9");
        // Clearing e1 removes only that event's chat; the chat for e3 and the ping, which is
        // tagged by user id, stay.
        EventApplication.clearEventNotifications(app, "e1");
        assertNull(tray().getNotification("chat:e1", EventApplication.NOTIFICATION_ID));
        assertNotNull(tray().getNotification("chat:e3", EventApplication.NOTIFICATION_ID));
        assertNotNull(tray().getNotification("ping:u9", EventApplication.NOTIFICATION_ID));
    }
}
