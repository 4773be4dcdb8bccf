/*
 * The host creates the event and invites the signed-in Ivy, and the test then flips the server's
 * inviteAllowed flag to check ViewInviteesActivity's contacts button. When inviting is locked, the
 * button shows the inviteLocked dialog and starts nothing. When it is allowed, the button opens
 * ContactsActivity with the event id, and picking a device contact invites the matching account. A
 * last part recreates ContactsActivity right after done, and the invite must still reach the
 * server.
 */
package com.brivodor.cast.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.brivodor.cast.Activities.ContactsActivity;
import com.brivodor.cast.Activities.ViewInviteesActivity;
import com.brivodor.cast.AppHarness;
import com.brivodor.cast.Models.EventCache;
import com.brivodor.cast.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An invitee invites more people from the invitees screen, unless the creator locked inviting. */
public class InviteTest extends AppHarness {
    @Test
    public void lockedShowsDialogElseInvitesPickedContact() throws Exception {
        String host = server.addAccount("5550107001", "Hal", "Fox");
        String hostKey = apiKey(host);
        String cara = server.addAccount("5550107003", "Cara", "Diaz");
        signIn("5550107002", "Ivy", "Moss");
        String id = Server.event(hostKey, "Hike");
        Server.invite(hostKey, id, "Ivy Moss", "5550107002");
        server.events.get(id).inviteAllowed = false;
        // The screen is launched only after the cached event has loaded, so its permissions
        // reflect inviteAllowed being false.
        EventCache.getOrCreate(id, "Hike");
        await("event cached", () -> EventCache.getEvent(id).isLoaded());
        Intent screen = new Intent(app, ViewInviteesActivity.class).putExtra("eventId", id);
        Activity locked = launch(ViewInviteesActivity.class, screen);
        click(locked, R.id.contactsButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.inviteLocked), shadowOf(dialog).getMessage().toString());
        assertNull(shadowOf(locked).getNextStartedActivity());
        server.events.get(id).inviteAllowed = true;
        Activity invitees = launch(ViewInviteesActivity.class, screen);
        // Launching the screen again reloads the event; the await waits for the cached permission
        // to turn true before tapping.
        await("permission reloaded", () -> EventCache.getEvent(id).getPermissions().isInviteAllowed());
        click(invitees, R.id.contactsButton);
        Intent next = shadowOf(invitees).getNextStartedActivityForResult().intent;
        assertEquals(ContactsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra("eventId"));
        // The contact's phone is Cara's account number, so the invite must resolve to her id with
        // the RSVP "invited".
        DeviceContacts.install(new Object[] {7, "Cara Diaz", "5550107003", DeviceContacts.PHONE, 1});
        Activity contacts = launch(ContactsActivity.class, next);
        ListView list = contacts.findViewById(R.id.contactsList);
        await("contacts", () -> list.getAdapter() != null);
        CreateEventTest.pick(contacts, 0);
        // Checks the server only once the contacts screen finishes, which follows the invite.
        await("contacts screen closed", contacts::isFinishing);
        assertEquals("invited", server.events.get(id).invitees.get(cara).rsvp);

        String dan = server.addAccount("5550107004", "Dan", "Ng");
        DeviceContacts.install(new Object[] {8, "Dan Ng", "5550107004", DeviceContacts.PHONE, 1});
        ActivityController<ContactsActivity> turned = Robolectric.buildActivity(ContactsActivity.class, next).setup();
        ListView again = turned.get().findViewById(R.id.contactsList);
        await("contacts", () -> again.getAdapter() != null);
        // Done is pressed and the screen recreated while this thread holds the server's lock, so
        // any server work that needs that lock finishes only after the recreate; settled() then
        // waits for everything to end.
        synchronized (server) {
            CreateEventTest.pick(turned.get(), 0);
            turned.recreate();
        }
        await("invited from the turned screen", () -> server.events.get(id).invitees.containsKey(dan) && settled());
    }
}
