/*
 * Checks the wording that DateBeautifier.fromCalendar gives for times relative to the real clock.
 * The times are built with small Calendar helpers so that the test holds on any day it runs. The
 * helpers zero the seconds and milliseconds, and the same-day cases steer clear of the window that
 * reads as "Now".
 */
package com.brivodor.cast.Helpers;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.brivodor.cast.Helpers.DateBeautifier.fromCalendar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** How pinned times read: "Now" during an event's first 3 hours, day words, " at 7PM" vs " at 7:30". */
@RunWith(RobolectricTestRunner.class)
public class DateBeautifierTest {
    /** That many days from today, at the given time. */
    public static Calendar day(int days, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        // Days are added before the time fields are set, so month and year rollovers are left to
        // Calendar.
        cal.add(Calendar.DATE, days);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Keeps the current minutes and seconds and moves back only whole hours.
     */
    private static Calendar hoursAgo(int hours) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, -hours);
        return cal;
    }

    /**
     * Returns today at hour, unless now falls between hour:00 and three hours after it; then it
     * returns today at otherHour, so the time is not read as "Now". For example, at 14:30
     * today(13, 16) gives 16:00, while at 12:00 it gives 13:00.
     */
    private static Calendar today(int hour, int otherHour) {
        long since = System.currentTimeMillis() - day(0, hour, 0).getTimeInMillis();
        return day(0, since > 0 && since < 3 * 3600000 ? otherHour : hour, 0);
    }

    @Test
    public void wording() {
        assertEquals("Now", fromCalendar(hoursAgo(1), true));
        assertNotEquals("Now", fromCalendar(hoursAgo(4), true));
        assertEquals("Yesterday at 10AM", fromCalendar(day(-1, 10, 0), true));
        assertTrue(fromCalendar(today(1, 11), true).startsWith("This morning at "));
        assertTrue(fromCalendar(today(13, 16), true).startsWith("This afternoon at "));
        assertTrue(fromCalendar(today(18, 22), true).startsWith("Tonight at "));
        Calendar weekday = day(3, 19, 0);
        String name = weekday.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        // Three days ahead, a whole hour prints as 7PM with no minutes.
        assertEquals(name + " at 7PM", fromCalendar(weekday, true));
        // Passing false drops the time part entirely.
        assertEquals(name, fromCalendar(weekday, false));
        Calendar later = day(20, 19, 30);
        // Twenty days ahead, the wording switches to the short month name and day, and 7:30 prints
        // without AM or PM.
        assertEquals(later.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " "
                + later.get(Calendar.DAY_OF_MONTH) + " at 7:30", fromCalendar(later, true));
    }
}
