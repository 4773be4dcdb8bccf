/*
 * A calendar date that also records which of its parts were actually given, plus the text and
 * position it was matched from. fromJsonObject builds one part by part from a JSON "start" object.
 * fromJsonString instead sets a full instant from a UTC timestamp string.
 */
package com.brivodor.cast.Models;

import com.brivodor.cast.Helpers.DateBeautifier;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ParsedDate extends GregorianCalendar implements Serializable {
    /**
     * Flags for which fields fromJsonObject received; fromJsonString leaves all of them false.
     */
    private boolean hasSecond, hasMinute, hasHour, hasDay, hasMonth, hasYear;

    private String matchedText;
    public int getMatchedTextStartIndex() {
        return matchedTextStartIndex;
    }

    public void setMatchedTextStartIndex(int matchedTextStartIndex) {
        this.matchedTextStartIndex = matchedTextStartIndex;
    }

    private int matchedTextStartIndex;
    public String getMatchedText() { return this.matchedText; }
    public void setMatchedText(String val) { this.matchedText = val; }

    /**
     * Requires "text", "index" and "start". clear() wipes the current time set by the constructor,
     * so only the given parts are present. For start {"hour":14,"minute":30}, only hasHour and
     * hasMinute become true. The month is stored as given, and Calendar.MONTH counts January as 0.
     */
    public static ParsedDate fromJsonObject(JSONObject obj) throws JSONException {
        ParsedDate d = new ParsedDate();
        d.clear();

        d.matchedText = obj.getString("text");
        d.matchedTextStartIndex = obj.getInt("index");
        JSONObject start = obj.getJSONObject("start");
        if (start.has("second")){
            d.hasSecond = true;
            d.set(Calendar.SECOND, start.getInt("second"));
        }
        if (start.has("minute")) {
            d.hasMinute = true;
            d.set(Calendar.MINUTE, start.getInt("minute"));
        }
        if (start.has("hour")){
            d.hasHour = true;
            d.set(Calendar.HOUR_OF_DAY, start.getInt("hour"));
        }
        if (start.has("day")) {
            d.hasDay = true;
            d.set(Calendar.DAY_OF_MONTH, start.getInt("day"));
        }
        if (start.has("month")) {
            d.hasMonth = true;
            d.set(Calendar.MONTH, start.getInt("month"));
        }
        if (start.has("year")) {
            d.hasYear = true;
            d.set(Calendar.YEAR, start.getInt("year"));
        }
        return d;
    }

    /**
     * Returns null for null input; otherwise the parsed UTC instant becomes the calendar time, and
     * a ParseException passes to the caller.
     */
    public static ParsedDate fromJsonString(String json) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(DateBeautifier.STANDARD_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (json == null) {
            return null;
        }
        ParsedDate d = new ParsedDate();
        d.setTime(sdf.parse(json));
        return d;
    }


}
