/*
 * Checks ViewInviteesActivity for an event with a host, three invitees who have accounts and one
 * who has none. Invitees must appear in attending, not-responded and not-attending sections under
 * sticky headers in a fixed order, and the screen's RSVP spinner must start at the user's accepted
 * answer and send "declined" when it is changed. A second test opens the screen for an event that
 * is not in EventCache and expects it to load.
 */
package com.brivodor.cast.jobs;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivodor.cast.Activities.ViewInviteesActivity;
import com.brivodor.cast.Adapters.InviteeAdapter;
import com.brivodor.cast.AppHarness;
import com.brivodor.cast.Helpers.AuthCredentialCache;
import com.brivodor.cast.Models.EventCache;
import com.brivodor.cast.Models.User;
import com.brivodor.cast.R;

import org.junit.Test;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;

/** Invitees in RSVP sections under sticky headers, and the own RSVP spinner sending the answer (the screen is laid out before the server answers, as on a phone). */
public class InviteesScreenTest extends AppHarness {
    @Test
    public void showsSectionsAndSendsOwnRsvp() throws Exception {
        String host = server.addAccount("5550114001", "Hal", "Fox");
        String dan = server.addAccount("5550114003", "Dan", "Ng");
        server.addAccount("5550114004", "Ann", "Bo");
        String me = signIn("5550114002", "Ivy", "Moss");
        // Hal's account is older than Ivy's; the expected order below lists Hal before Ivy within
        // the attending section.
        server.accounts.get(host).accountCreatedAt = "2015-01-01T00:00:00.000Z";
        server.accounts.get(me).accountCreatedAt = "2015-02-01T00:00:00.000Z";
        String hostKey = apiKey(host);
        String id = Server.event(hostKey, "Dinner");
        // Zed Yu's number belongs to no account, yet he must still be listed as not responded.
        Server.invite(hostKey, id, "Zed Yu", "5550114005");
        Server.invite(hostKey, id, "Dan Ng", "5550114003");
        Server.invite(hostKey, id, "Ann Bo", "5550114004");
        Server.invite(hostKey, id, "Ivy Moss", "5550114002");
        Server.rsvp(apiKey(dan), id, "declined");
        Server.rsvp(apiKey(me), id, "accepted");
        EventCache.getOrCreate(id, "Dinner");
        await("event cached", () -> EventCache.getEvent(id).isLoaded());
        Activity screen;
        // Launching and idling while holding the server's lock lays the screen out before the
        // server can answer, as the class comment says happens on a phone.
        synchronized (server) {
            screen = launch(ViewInviteesActivity.class, new Intent().putExtra("eventId", id));
            idle();
        }
        StickyListHeadersListView list = screen.findViewById(R.id.inviteesListView);
        await("invitees", () -> list.getAdapter() != null);
        InviteeAdapter adapter = (InviteeAdapter) list.getAdapter();
        // Hal and Ivy attend (Ivy accepted), Ann and Zed have not answered, and Dan declined, so
        // Dan comes last under the not-attending header.
        String[] names = {"Hal Fox", "Ivy Moss", "Ann Bo", "Zed Yu", "Dan Ng"};
        int[] headers = {R.string.attending_string, R.string.attending_string, R.string.not_responded_string,
                R.string.not_responded_string, R.string.not_attending_string};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((User) adapter.getItem(i)).getFullName());
            TextView header = adapter.getHeaderView(i, null, list).findViewById(R.id.text);
            assertEquals(app.getString(headers[i]), header.getText().toString());
        }
        Spinner rsvp = screen.findViewById(R.id.rsvpSpinner);
        // Position 0 matches Ivy's accepted answer, which is already on the server.
        assertEquals(0, rsvp.getSelectedItemPosition());
        StubServer.Invite mine = server.events.get(id).invitees.get(me);
        // Resets the stored answer to "invited" so the loop below can tell when the spinner's
        // answer arrives.
        mine.rsvp = "invited";
        rsvp.setSelection(1);
        idle();
        // Polls the server's field for up to 20 s in 10 ms sleeps, until it leaves "invited".
        for (long end = System.currentTimeMillis() + 20000; mine.rsvp.equals("invited") && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // Position 1 of the spinner sends "declined".
        assertEquals("declined", mine.rsvp);
    }

    /** Opened for an event that is not cached yet, the screen fetches it. */
    @Test
    public void fetchesAnEventNotCachedYet() throws Exception {
        signIn("5550114006", "Ivy", "Moss");
        String id = Server.event(AuthCredentialCache.getApiKey(), "Lunch");
        // EventCache.getOrCreate is not called here, so the screen must fetch the event itself;
        // its first row is the signed-in creator.
        Activity screen = launch(ViewInviteesActivity.class, new Intent().putExtra("eventId", id));
        StickyListHeadersListView list = screen.findViewById(R.id.inviteesListView);
        await("invitees", () -> list.getAdapter() != null);
        assertEquals("Ivy Moss", ((User) list.getAdapter().getItem(0)).getFullName());
    }
}
