package com.brivodor.cast.Models;

import java.time.Instant;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** ParsedDate: only the given fields are set (month zero-based); server times are UTC. */
@RunWith(RobolectricTestRunner.class)
public class ParsedDateTest {
    /** fromJsonObject: absent fields stay unset (a date has no time of day); months count from 0. */
    @Test
    public void fromJsonObject() throws Exception {
        ParsedDate date = ParsedDate.fromJsonObject(new JSONObject("{text:'jan 5',index:3,start:{year:2031,month:0,day:5}}"));
        assertEquals("jan 5", date.getMatchedText());
        assertEquals(3, date.getMatchedTextStartIndex());
        assertFalse(date.isSet(Calendar.HOUR_OF_DAY));
        assertEquals(new GregorianCalendar(2031, Calendar.JANUARY, 5).getTimeInMillis(), date.getTimeInMillis());
        date = ParsedDate.fromJsonObject(new JSONObject("{text:'t',index:0,start:{year:2031,month:11,day:31,hour:19,minute:30}}"));
        assertEquals(new GregorianCalendar(2031, Calendar.DECEMBER, 31, 19, 30).getTimeInMillis(), date.getTimeInMillis());
    }

    /** fromJsonString: the server's time is UTC; null gives null. */
    @Test
    public void fromJsonString() throws Exception {
        assertEquals(Instant.parse("2031-05-04T18:30:00Z").toEpochMilli(),
                ParsedDate.fromJsonString("2031-05-04T18:30:00.000Z").getTimeInMillis());
        assertNull(ParsedDate.fromJsonString(null));
    }
}
