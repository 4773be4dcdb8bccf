/*
 * Tests pinning an event's time and place in the event screen, set up through EventHarness. A pin
 * can come from the wheel date picker or the places search dialog. It can also come from tapping
 * the one clickable span the app adds to a chat message and choosing an item in the alert that
 * follows. Each pin is checked both on the server's event and in the text shown on screen. A guest
 * gets a notice instead of the picker when the event forbids time pins.
 */
package com.brivodor.cast.jobs;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.brivodor.cast.Helpers.DateBeautifier;
import com.brivodor.cast.Helpers.DateBeautifierTest;
import com.brivodor.cast.R;

import java.util.Calendar;

import kankan.wheel.widget.WheelView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 and 11: pin a time and a place, from their pickers or from a chat message. */
public class PinTest extends EventHarness {
    /**
     * Finds the shown dialog fragment by its tag and returns its view; if it is absent, the test
     * fails with the tag as the message.
     */
    private View dialog(String tag) {
        DialogFragment dialog = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog.getView();
    }

    /**
     * Reads the newest chat row (row 0) and requires exactly one clickable span whose text equals
     * the expected phrase. It clicks the span, lets the alert appear, then picks the list item at
     * the given index.
     */
    private void pickFromChat(String text, int item) {
        TextView message = row(0).findViewById(R.id.chatMessage);
        Spanned spanned = (Spanned) message.getText();
        ClickableSpan[] spans = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        assertEquals(text, spanned.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString());
        spans[0].onClick(message);
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** The wheel dialog pins tomorrow 7:30 pm; a date found in the chat pins tomorrow 7 pm. */
    @Test
    public void pinTime() throws Exception {
        setUpEvent(true, "Dinner");
        say(host, "Dinner tomorrow at 7pm?");
        // Pins midnight tomorrow through the API first, so the picker opens on a pinned value
        // rather than its default.
        api("POST", "event/" + id + "/pin/time", me, new JSONObject().put("time", DateBeautifier.formatForJson(DateBeautifierTest.day(1, 0, 0))));
        open();
        click(act, R.id.datePinContainer);
        View picker = dialog("DateTimePickerDialogFragment");
        // For a midnight pin, the day wheel must sit on tomorrow's item (8) and the hour wheel on
        // item 0.
        assertEquals("a midnight pin opens on its day", 8, ((WheelView) picker.findViewById(R.id.day)).getCurrentItem());
        assertEquals(0, ((WheelView) picker.findViewById(R.id.hour)).getCurrentItem());
        ((WheelView) picker.findViewById(R.id.day)).setCurrentItem(8, false);
        ((WheelView) picker.findViewById(R.id.hour)).setCurrentItem(7, false);
        ((WheelView) picker.findViewById(R.id.minute)).setCurrentItem(2, false);
        ((WheelView) picker.findViewById(R.id.ampm)).setCurrentItem(1, false);
        // The wheels were set to day item 8, hour item 7, minute item 2 and am/pm item 1; saving
        // must pin tomorrow at 19:30, as the next line builds.
        picker.findViewById(R.id.saveButton).performClick();
        Calendar chosen = DateBeautifierTest.day(1, 19, 30);
        await("pinned time", () -> DateBeautifier.formatForJson(chosen).equals(server.events.get(id).pinnedTime));
        // The screen shows the pin in the beautifier's format, with its second argument set to
        // true.
        await("shown", () -> text(R.id.datePin).equals(DateBeautifier.fromCalendar(chosen, true)));

        // Choosing item 0 in the alert for the span "tomorrow at 7pm" pins tomorrow at 19:00.
        pickFromChat("tomorrow at 7pm", 0);
        await("chat time", () -> DateBeautifier.formatForJson(DateBeautifierTest.day(1, 19, 0)).equals(server.events.get(id).pinnedTime));
    }

    /** A guest may not pin the time when the event forbids it: a notice instead of the picker. */
    @Test
    public void lockedTimePin() throws Exception {
        setUpEvent(false, "Dinner");
        // The flag is changed on the server's event before the screen opens, so the activity loads
        // the event already locked.
        server.events.get(id).pinTimeAllowed = false;
        open();
        click(act, R.id.datePinContainer);
        assertEquals(act.getString(R.string.datePinLocked),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the notice, no picker fragment may have been added.
        assertTrue(act.getSupportFragmentManager().findFragmentByTag("DateTimePickerDialogFragment") == null);
    }

    /** Autocomplete pins a place, the pin opens the map; a place found in the chat is pinned too. */
    @Test
    public void pinPlace() throws Exception {
        setUpEvent(false, "Dinner");
        say(host, "Or meet at Dolores Park");
        open();
        click(act, R.id.locationPinContainer);
        // Dismissed while its search waits for the server; the searches run one after another, so
        // the next one's results come after this one's.
        synchronized (server) {
            ((TextView) dialog("LocationPickerDialogFragment").findViewById(R.id.placesSearch)).setText("Dol");
            ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag("LocationPickerDialogFragment")).dismiss();
            // The dismissal is processed inside the lock, before the held search can be answered;
            // its late reply must not show up in the next picker.
            idle();
        }
        click(act, R.id.locationPinContainer);
        View picker = dialog("LocationPickerDialogFragment");
        ((TextView) picker.findViewById(R.id.placesSearch)).setText("Ferry");
        ListView places = picker.findViewById(R.id.placesList);
        // The adapter is set only once search results arrive, so its presence marks the reply.
        await("places", () -> places.getAdapter() != null);
        // Two rows: the server's match first, then a custom row carrying the typed text itself.
        assertEquals(2, places.getCount());
        View place = places.getAdapter().getView(0, null, places);
        assertEquals("Ferry Building", ((TextView) place.findViewById(R.id.locationName)).getText().toString());
        assertEquals("1 Ferry Building, San Francisco", ((TextView) place.findViewById(R.id.locationVicinity)).getText().toString());
        View custom = places.getAdapter().getView(1, null, places);
        assertEquals("Ferry", ((TextView) custom.findViewById(R.id.locationName)).getText().toString());
        // Clicking the first row pins the place by the id the server gave it.
        places.performItemClick(place, 0, 0);
        await("pinned place", () -> server.events.get(id).pinnedLocation != null);
        assertEquals("pl-ferry-building", server.events.get(id).pinnedLocation.getString("id"));
        await("shown", () -> text(R.id.locationPin).equals("Ferry Building"));

        click(act, R.id.locationPinContainer);
        // Tapping an already pinned place shows a popup menu instead of the picker. Its open-map
        // item starts a VIEW intent whose data carries the URL-encoded place name.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.item_open_map));
        Intent map = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertTrue(map.getDataString().contains("Ferry%20Building"));

        // In the alert for a place found in the chat, item 1 pins that place.
        pickFromChat("Dolores Park", 1);
        await("chat place", () -> server.events.get(id).pinnedLocation.optString("id").equals("pl-dolores-park"));
        await("shown", () -> text(R.id.locationPin).equals("Dolores Park"));
    }
}
