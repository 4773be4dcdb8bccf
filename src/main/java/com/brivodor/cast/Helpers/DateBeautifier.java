/*
 * Turns an event date into a short label relative to the current clock, and formats dates for
 * JSON. fromCalendar builds boundaries from the start of today: yesterday, noon, 17:00, tomorrow
 * and one week on. It checks them in order and uses the first boundary the date falls before.
 * formatTime appends the clock time when asked.
 */
package com.brivodor.cast.Helpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.ocpsoft.prettytime.PrettyTime;

public class DateBeautifier {

    private static final String YESTERDAY_STRING = "Yesterday";
    private static final String THIS_AFTERNOON_STRING = "This afternoon";
    private static final String TONIGHT_STRING = "Tonight";
    private static final String THIS_WEEK_FORMAT_STRING = "EEEE";
    private static final String DISTANT_FUTURE_FORMAT_STRING = "MMM d";
    private static final String THIS_MORNING_STRING = "This morning";
    private static final String TIME_FORMAT_STRING = " 'at' ha";
    private static final String TIME_WITH_MINUTES_FORMAT_STRING = " 'at' h:mm";

    private static final String NOW_STRING = "Now";

    public static final String STANDARD_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public static String fromDate(Date date, boolean showTime) {
        Calendar dt = new GregorianCalendar();
        dt.setTime(date);
        return fromCalendar(dt, showTime);
    }

    public static String fromCalendar(Calendar cal, boolean showTime) {

        //the current date
        Calendar aMomentAgo = new GregorianCalendar();

        //the beginning of today
        Calendar today = (Calendar)aMomentAgo.clone();
        today.set(Calendar.HOUR_OF_DAY, today.getActualMinimum(Calendar.HOUR_OF_DAY));
        today.set(Calendar.MINUTE, today.getActualMinimum(Calendar.MINUTE));
        today.set(Calendar.SECOND, today.getActualMinimum(Calendar.SECOND));
        today.set(Calendar.MILLISECOND, today.getActualMinimum(Calendar.MILLISECOND));

        //the beginning of yesterday
        Calendar yesterday = (Calendar)today.clone();
        yesterday.add(Calendar.DATE, -1);

        //the beginning of 'this afternoon'
        Calendar thisAfternoon = (Calendar)today.clone();
        thisAfternoon.add(Calendar.HOUR, 12);

        //the beginning of 'tonight'
        Calendar thisEvening = (Calendar)today.clone();
        thisEvening.add(Calendar.HOUR, 17);


        //the beginning of tomorrow
        Calendar tomorrow = (Calendar)today.clone();
        tomorrow.add(Calendar.DATE, 1);


        //what we assume most events last for
        Calendar assumedEndDate = (Calendar)cal.clone();
        // Events are taken to last three hours, which sets the window in which the label is Now.
        assumedEndDate.add(Calendar.HOUR, 3);

        //the beginning of a week from now
        Calendar aWeekFromNow = (Calendar)today.clone();
        // This is the start of today plus seven days, so any date from tomorrow through six days
        // after today shows the weekday name.
        aWeekFromNow.add(Calendar.WEEK_OF_YEAR, 1);

        String returnString;
        // This check comes first, so a start up to three hours in the past reads as Now whatever
        // day it began. For example, a start at 9:00 with the clock at 10:00 gives an assumed end
        // of 12:00, so the label is Now.
        if (aMomentAgo.after(cal) && aMomentAgo.before(assumedEndDate)) { //if we're within the event time
            return NOW_STRING;
        }else if (cal.before(yesterday)) { //before yesterday
            // For dates before the start of yesterday, PrettyTime gives a relative phrase and
            // showTime is ignored.
            returnString = new PrettyTime().format(cal);
        } else if (cal.before(today)) {    //yesterday
            returnString = YESTERDAY_STRING + formatTime(cal, showTime);
        } else if (cal.before(thisAfternoon)) { //this morning
            returnString = THIS_MORNING_STRING + formatTime(cal, showTime);
        } else if (cal.before(thisEvening)) {
            // For example, with the clock at Wednesday 10:00 and an event at 14:30 the same day,
            // the event is ahead of the clock, past 12:00 and before 17:00. The label is "This
            // afternoon at 2:30".
            returnString = THIS_AFTERNOON_STRING + formatTime(cal, showTime);   //this afternoon
        } else if (cal.before(tomorrow)) {
            returnString = TONIGHT_STRING + formatTime(cal, showTime);  //tonight
        } else if (cal.before(aWeekFromNow)) {  //this week

            returnString = new SimpleDateFormat(THIS_WEEK_FORMAT_STRING)
                    .format(cal.getTime()) + formatTime(cal, showTime);
        } else {
            //at least a week in the future
            returnString = new SimpleDateFormat(DISTANT_FUTURE_FORMAT_STRING)
                    .format(cal.getTime()) + formatTime(cal, showTime);
        }
        return returnString;
    }

    private static String formatTime(Calendar cal, boolean showTime) {
        if(!showTime) {
            return "";
        }
        // Whole hours drop the minutes. In an English locale, 15:00 gives " at 3PM", while 15:45
        // gives " at 3:45" with no AM/PM marker.
        String minutes = new SimpleDateFormat("mm").format(cal.getTime());
        if (minutes.equals("00")) {
            return new SimpleDateFormat(TIME_FORMAT_STRING).format(cal.getTime());
        } else {
            return new SimpleDateFormat(TIME_WITH_MINUTES_FORMAT_STRING).format(cal.getTime());
        }
    }

    public static String formatForJson(Calendar cal) {
        SimpleDateFormat sdf = new SimpleDateFormat(STANDARD_FORMAT);
        // The trailing Z in the pattern is a literal, so the formatter is pinned to UTC to make
        // the text match it.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(cal.getTime());
    }
}
