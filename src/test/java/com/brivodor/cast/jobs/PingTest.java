/*
 * Sends two ping pushes from different senders; each posts its own tray notification, tagged by
 * sender, with two actions. The first action sends an interested reply and removes that sender's
 * notification, and the second sends a not-interested reply. Opening the notification's content
 * intent in PingActivity shows the sender and message, and its buttons reply too. A reply sent
 * just before the screen is destroyed must still reach the server, whose ping list records the
 * replies in order.
 */
package com.brivodor.cast.jobs;

import android.app.Notification;
import android.widget.TextView;

import com.brivodor.cast.Activities.PingActivity;
import com.brivodor.cast.EventApplication;
import com.brivodor.cast.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A ping push, answered from the notification's button and from PingActivity. */
public class PingTest extends PushHost {
    @Test
    public void pingAnsweredFromButtonAndScreen() throws Exception {
        signIn("5550005555", "Ann", "Lee");
        String bo = server.addAccount("5550006666", "Bo", "Ray");
        String cy = server.addAccount("5550006667", "Cy", "Fox");
        startBus();
        // The arguments are key and value pairs; the notification tag checked below is "ping:"
        // plus the sender's id.
        push("type", "ping", "fromUser", bo, "fromUserName", "Bo Ray", "message", "wants to eat", "activityVerbPhrase", "eat");
        push("type", "ping", "fromUser", cy, "fromUserName", "Cy Fox", "message", "wants to run", "activityVerbPhrase", "run");
        Notification n = posted("ping:" + bo);
        assertEquals(2, n.actions.length);
        // Action 0 answers yes; the other sender's action 1 below answers no.
        n.actions[0].actionIntent.send();
        await("yes ping", () -> server.pings.size() == 1);
        StubServer.Ping yes = server.pings.get(0);
        assertTrue(yes.to.equals(bo) && yes.isInterested && yes.activityVerbPhrase.equals("eat"));
        // Only the answered sender's notification is removed; the other one is still posted below.
        assertNull(tray().getNotification("ping:" + bo, EventApplication.NOTIFICATION_ID));
        posted("ping:" + cy).actions[1].actionIntent.send();
        await("other sender's no", () -> server.pings.size() == 2);
        assertTrue(server.pings.get(1).to.equals(cy) && !server.pings.get(1).isInterested);

        // recreate rebuilds the screen from the saved intent, so the description must survive a
        // configuration change.
        PingActivity screen = Robolectric.buildActivity(PingActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().recreate().get();
        assertEquals("Bo Ray wants to eat", ((TextView) screen.findViewById(R.id.pingDescription)).getText().toString());
        click(screen, R.id.pingNegative);
        await("reply sent", screen::isFinishing);
        StubServer.Ping no = server.pings.get(2);
        assertTrue(no.to.equals(bo) && no.activityVerbPhrase.equals("eat"));
        assertFalse(no.isInterested);
        // A successful reply shows this toast and finishes the screen.
        assertEquals(app.getString(R.string.pingSendSuccess), toast());

        ActivityController<PingActivity> closed = Robolectric.buildActivity(PingActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
        // Holding the server's lock keeps the reply unanswered until the screen has been paused,
        // stopped and destroyed.
        synchronized (server) {
            click(closed.get(), R.id.pingAffirmative);
            closed.pause().stop().destroy();
        }
        // Waits until the harness reports settled; the fourth ping proves a reply sent from a
        // destroyed screen still arrived.
        await("reply to the closed screen", this::settled);
        assertEquals(4, server.pings.size());
    }
}
