/*
 * Drives the event screen against the stub server through the harness: each test sets up an event,
 * opens the screen, works its views or menu, then checks both the views and what the server
 * stored. Where the app acts asynchronously, the test awaits a condition before checking.
 */
package com.brivodor.cast.jobs;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.brivodor.cast.Activities.ViewEventActivity;
import com.brivodor.cast.Helpers.DateBeautifier;
import com.brivodor.cast.Models.ParsedDate;
import com.brivodor.cast.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8, 9, 15, 16: view an event, edit its description, share its link, mute it. */
public class ViewEventTest extends EventHarness {
    /** Description, pins, the invitees' thumbnails; accepting is recorded and hides the buttons. */
    @Test
    public void viewAndAccept() throws Exception {
        setUpEvent(false, "Picnic");
        invite(user("Bo", "Bell"));
        // The host pins a time and a place through the API before the screen opens, so both pins
        // arrive with the first load.
        api("POST", "event/" + id + "/pin/time", host, new JSONObject().put("time", "2031-05-04T18:30:00.000Z"));
        api("POST", "event/" + id + "/pin/location", host, new JSONObject().put("location", "Ferry Building"));
        open();
        assertEquals("Picnic", text(R.id.eventDescription));
        // The expected text comes from the app's own DateBeautifier applied to the same timestamp,
        // so the check follows the app's formatting rather than a fixed string.
        assertEquals(DateBeautifier.fromCalendar(ParsedDate.fromJsonString("2031-05-04T18:30:00.000Z"), true), text(R.id.datePin));
        assertEquals("Ferry Building", text(R.id.locationPin));
        assertEquals(VISIBLE, shown(R.id.rsvpImage1));
        assertEquals(VISIBLE, shown(R.id.rsvpImage2));
        assertEquals(GONE, shown(R.id.rsvpImage3));
        assertEquals(VISIBLE, shown(R.id.acceptDeclineButtons));
        // The old activity and its fragments are kept before the screen is recreated, so the check
        // below can ask whether any of them still listens.
        ViewEventActivity before = act;
        Fragment turned = act.getSupportFragmentManager().findFragmentById(R.id.container);
        Fragment turnedChat = turned.getChildFragmentManager().findFragmentById(R.id.chatFragmentHolder);
        // recreate tears the activity down and builds a new one as a device turn does; idle then
        // runs the work the new screen posted.
        act = screen.recreate().get();
        idle();
        assertFalse("the turned screen still listens", listening(null, before) || listening(null, turned)
                || listening(act.getEvent().getChatCache(), turnedChat));
        assertEquals("Picnic", text(R.id.eventDescription));
        // Exactly one child fragment must sit in the new container; a second would mean the
        // restored chat pane was added again.
        assertEquals("chat panes after turning", 1, act.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().getFragments().size());
        click(act, R.id.acceptButton);
        await("accepted", () -> shown(R.id.acceptDeclineButtons) == GONE);
        assertEquals("accepted", server.events.get(id).invitees.get(me).rsvp);
    }

    /** Opened with no event id, the empty screen can still be turned. */
    @Test
    public void noEventTurns() {
        // The test passes if setup and recreate throw nothing, with no event id in the intent.
        Robolectric.buildActivity(ViewEventActivity.class, new Intent(app, ViewEventActivity.class)).setup().recreate();
    }

    /** The description editor sends the new text to the server and shows it. */
    @Test
    public void editDescription() throws Exception {
        setUpEvent(false, "Picnic");
        open();
        click(act, R.id.eventDescription);
        assertEquals(VISIBLE, shown(R.id.editableEventTitleContainer));
        // The send button is hidden before typing and must appear after it, so its visibility
        // follows the edit.
        assertEquals(GONE, shown(R.id.eventDescriptionEditableSendButton));
        type(act, R.id.eventDescriptionEditable, "Picnic at noon");
        assertEquals(VISIBLE, shown(R.id.eventDescriptionEditableSendButton));
        click(act, R.id.eventDescriptionEditableSendButton);
        await("update", () -> server.events.get(id).description.equals("Picnic at noon"));
        assertEquals("Picnic at noon", text(R.id.eventDescription));
        assertEquals(VISIBLE, shown(R.id.eventDescription));
    }

    /** The share item offers the event's cast-off link. */
    @Test
    public void shareLink() throws Exception {
        setUpEvent(false, "Picnic");
        open();
        assertTrue(menu().findItem(R.id.action_share_event).isVisible());
        shadowOf(act).clickMenuItem(R.id.action_share_event);
        // The chooser starts asynchronously: peek waits without consuming it, and
        // getNextStartedActivity then takes it.
        await("chooser", () -> shadowOf(act).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The link must hold the port from the server_port resource and the event id, matching the
        // endpoint plus e/ and id that the stub server's castoff route returns.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(
                "http://localhost:" + app.getResources().getInteger(R.integer.server_port) + "/e/" + id));
    }

    /** Mute, then unmute; the server records each and the menu offers the other. */
    @Test
    public void muteAndUnmute() throws Exception {
        setUpEvent(true, "Picnic");
        open();
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.action_mute).isVisible());
        shadowOf(act).clickMenuItem(R.id.action_mute);
        // The Menu fetched once is polled, so this await relies on the screen changing item
        // visibility on that same menu.
        await("muted", () -> menu.findItem(R.id.action_unmute).isVisible());
        assertTrue(server.events.get(id).invitees.get(me).muted);
        assertFalse(menu.findItem(R.id.action_mute).isVisible());
        shadowOf(act).clickMenuItem(R.id.action_unmute);
        await("unmuted", () -> menu.findItem(R.id.action_mute).isVisible());
        assertFalse(server.events.get(id).invitees.get(me).muted);
    }
}
