/*
 * Checks ViewEventsActivity's event list. Events are ordered newest first by the server's
 * lastActivity, ten to a page, and unread counts from UnreadChatCountCache show only where they
 * are nonzero. Scrolling to the end loads the last page and asks for nothing past it, tapping a
 * row opens ViewEventActivity with that event's id, and the registration id saved in preferences
 * is sent to the server. A second test covers onboarding when there are no events, and checks that
 * the fragment from before a recreate stops listening.
 */
package com.brivodor.cast.jobs;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivodor.cast.Activities.ViewEventActivity;
import com.brivodor.cast.Activities.ViewEventsActivity;
import com.brivodor.cast.AppHarness;
import com.brivodor.cast.Helpers.AuthCredentialCache;
import com.brivodor.cast.Helpers.UnreadChatCountCache;
import com.brivodor.cast.Models.EventCache;
import com.brivodor.cast.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The event list pages by last activity, shows unread counts, opens an event, registers the device. */
public class EventListTest extends AppHarness {
    private static TextView cell(ListView list, int row, int id) {
        return list.getAdapter().getView(row, null, list).findViewById(id);
    }

    @Test
    public void pagesByActivityShowsUnreadOpensEventAndRegistersDevice() throws Exception {
        String me = signIn("5550105001", "Eve", "Lin");
        String[] ids = new String[12];
        for (int i = 0; i < 12; i++) {
            ids[i] = Server.event(AuthCredentialCache.getApiKey(), "Event " + i);
            // The minute offset (i*5)%12 is distinct for each i, because 5 and 12 share no factor.
            // i=7 gives 11, i=2 gives 10, i=9 gives 9, and so on down to i=0 with 0, which is the
            // expected row order below; Event 5 (offset 1) and Event 0 (offset 0) fall on the
            // second page.
            server.events.get(ids[i]).lastActivity = 1_600_000_000_000L + ((i * 5) % 12) * 60_000L;
        }
        // Two increments for Event 7, which sorts first, so row 0 shows "2".
        new UnreadChatCountCache(app).incrementUnreadChats(ids[7]);
        new UnreadChatCountCache(app).incrementUnreadChats(ids[7]);
        // The registration id is saved under "MainActivity" preferences; the last await expects
        // the screen to add it to the account's androidDevices.
        app.getSharedPreferences("MainActivity", 0).edit().putString("registration_id", "reg-5").commit();
        ViewEventsActivity activity = launch(ViewEventsActivity.class, new Intent());
        ListView list = activity.findViewById(R.id.eventList);
        await("first page", () -> list.getCount() == 10);
        String[] newest = {"Event 7", "Event 2", "Event 9", "Event 4", "Event 11", "Event 6", "Event 1", "Event 8", "Event 3", "Event 10"};
        for (int row = 0; row < 10; row++) {
            assertEquals(newest[row], cell(list, row, R.id.eventItemTitle).getText().toString());
        }
        TextView count = cell(list, 0, R.id.eventItemChatCount);
        assertEquals("2", count.getText().toString());
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals(View.GONE, cell(list, 1, R.id.eventItemChatCount).getVisibility());
        // Selecting row 9, the last of the first page, must trigger the load of the next page.
        list.setSelection(9);
        await("next page", () -> list.getCount() == 12);
        assertEquals("Event 0", cell(list, 11, R.id.eventItemTitle).getText().toString());
        list.setSelection(11);
        idle();
        int[] paging = {0};
        // The filter counts queued requests whose URL holds "/events?". It returns false every
        // time, because the count starts at 0 and only grows, so nothing is cancelled and it only
        // tallies; 0 means scrolling to row 11 asked for no further page.
        app.getRequestQueue().cancelAll(r -> r.getUrl().contains("/events?") && paging[0]++ < 0);
        assertEquals("no page asked for past the last one", 0, paging[0]);
        // Row 1 is Event 2, so the opened screen must get ids[2].
        list.performItemClick(null, 1, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewEventActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ids[2], open.getStringExtra("eventid"));
        await("device registered", () -> server.accounts.get(me).androidDevices.contains("reg-5"));
    }

    @Test
    public void noEventsShowsOnboarding() throws Exception {
        signIn("5550105002", "Neil", "Ray");
        ActivityController<ViewEventsActivity> screen = Robolectric.buildActivity(ViewEventsActivity.class, new Intent()).setup();
        await("first load", EventCache::isLoaded);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.eventListOnboarding).getVisibility());
        assertEquals(View.GONE, screen.get().findViewById(R.id.eventList).getVisibility());
        // Keeps the fragment from before the recreate; AppHarness's listening must report that it
        // is no longer registered.
        Object turned = screen.get().getSupportFragmentManager().findFragmentById(R.id.container);
        screen.recreate();
        assertFalse("the turned list still listens", listening(null, turned));
    }
}
