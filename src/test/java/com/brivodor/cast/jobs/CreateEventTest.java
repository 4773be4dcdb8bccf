/*
 * Walks event creation from CreateEventActivity through ContactsActivity to ViewEventActivity,
 * launching each next screen by hand from the intent the previous one started. DeviceContacts
 * supplies four data rows. The test expects the contacts button to refuse without a description,
 * the list to show Bob's two rows as one entry and to leave out Carl, who has only an email row,
 * search to narrow the list, and done to count picks. It then checks the server event for its
 * description, its creator and an "invited" RSVP for the picked account. names and pick are also
 * used by InviteTest.
 */
package com.brivodor.cast.jobs;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;

import com.brivodor.cast.Activities.ContactsActivity;
import com.brivodor.cast.Activities.CreateEventActivity;
import com.brivodor.cast.Activities.ViewEventActivity;
import com.brivodor.cast.Adapters.ContactsAdapter;
import com.brivodor.cast.AppHarness;
import com.brivodor.cast.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A described event, contacts picked from the device, created and invited on the server, then opened. */
public class CreateEventTest extends AppHarness {
    /** The names the contacts list shows, top to bottom. */
    static String names(ListView list) {
        // Reads the adapter's items rather than the visible rows, putting ';' after each display
        // text, so an empty list gives "".
        ContactsAdapter adapter = (ContactsAdapter) list.getAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.append(adapter.getItem(i).getDisplay()).append(';');
        }
        return names.toString();
    }

    /** Checks the row as a tap does, then presses done. */
    static void pick(Activity contacts, int row) {
        ListView list = contacts.findViewById(R.id.contactsList);
        // Clicks with a view the adapter builds for that row, as a tap would. The list must
        // already have its adapter, which callers ensure by awaiting it.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        click(contacts, R.id.contactsDoneButton);
    }

    @Test
    public void createsEventInvitesPickedContactAndOpensIt() {
        String me = signIn("5550106001", "Max", "Orr");
        String bob = server.addAccount("5550106002", "Bob", "Stone");
        DeviceContacts.install(new Object[] {1, "Bob Stone", "bob@mail.test", DeviceContacts.EMAIL, 100},
                new Object[] {1, "Bob Stone", "(555) 010-6002", DeviceContacts.PHONE, 100},
                new Object[] {2, "Amy Park", "5550106003", DeviceContacts.PHONE, 300},
                new Object[] {3, "Carl Mail", "carl@mail.test", DeviceContacts.EMAIL, 500});
        Activity create = launch(CreateEventActivity.class, new Intent());
        click(create, R.id.contactsButton);
        // Without a description, the contacts button shows a dialog and starts no screen.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(create).getNextStartedActivity());
        type(create, R.id.descriptionEditText, "Picnic");
        click(create, R.id.contactsButton);
        Intent next = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(ContactsActivity.class.getName(), next.getComponent().getClassName());
        // The description reaches ContactsActivity as the "eventDescription" extra.
        assertEquals("Picnic", next.getStringExtra("eventDescription"));
        shadowOf(create).clearNextStartedActivities();
        Activity contacts = launch(ContactsActivity.class, next);
        ListView list = contacts.findViewById(R.id.contactsList);
        await("contacts", () -> list.getAdapter() != null);
        assertEquals("Amy Park;Bob Stone;", names(list));
        ((SearchView) contacts.findViewById(R.id.searchField)).setQuery("bob", false);
        // Searching "bob" leaves one entry, so the click below picks Bob.
        await("filter", () -> list.getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Button done = contacts.findViewById(R.id.contactsDoneButton);
        // The done label counts the picks: the done text, then " (1)".
        assertEquals(app.getString(R.string.done_text) + " (1)", done.getText().toString());
        assertTrue(done.isEnabled());
        click(contacts, R.id.contactsDoneButton);
        // Creating the event and inviting are server round trips, so the ViewEventActivity start
        // shows up only after they answer.
        await("event opened", () -> shadowOf(contacts).peekNextStartedActivity() != null);
        Intent open = shadowOf(contacts).getNextStartedActivity();
        StubServer.Event event = server.events.get(open.getStringExtra("eventid"));
        assertEquals(ViewEventActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromCreate", false));
        assertEquals("Picnic", event.description);
        assertEquals(me, event.creatorId);
        // The device row's number "(555) 010-6002" must have been matched to Bob's account
        // "5550106002" for the invite to land on his id.
        assertEquals("invited", event.invitees.get(bob).rsvp);
    }
}
