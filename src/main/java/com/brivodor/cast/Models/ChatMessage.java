/*
 * Holds one chat message: its text, sender, send time and flags, plus the dates and locations
 * extracted from the text. ChatCache fills it from server JSON or from notification bundles.
 * toBundle writes it back using the key layout that ChatCache.fromBundle reads. Its fields are
 * package-visible, so classes in the same package can set them directly, as ChatCache does with
 * type.
 */
package com.brivodor.cast.Models;

import android.os.Bundle;
import android.text.format.Time;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage {
    String id;
    String message;
    User sender;
    boolean important;
    List<ParsedDate> parsedDates;
    /**
     * Maps each location as written in the message (its value text) to its parsed details.
     */
    Map<String, ParsedLocation> parsedLocations = new Hashtable<String, ParsedLocation>();
    Time sentAt;
    String eventId;
    String eventDescription;
    boolean sms;
    String type;
    boolean pendingResponse = false;
    String mediaId;
    String shareUrl;

    /**
     * Starts with no id, not important, not SMS, and stamped with the current time; callers set
     * the id and the real send time afterwards.
     */
    public ChatMessage(String message, User sender) {
        this.message = message;
        this.sender = sender;
        this.parsedDates = new ArrayList<ParsedDate>();

        this.sms = false;
        this.important = false;

        this.sentAt = new Time();
        this.sentAt.setToNow();
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * A null type is a normal chat; any non-null type that does not start with "chat" is a system
     * message. For example, "chatX" gives false and "xchat" gives true.
     */
    public boolean isSystemMessage() {
        return this.type != null && !this.type.startsWith("chat");
    }

    public Time getSentAt() {
        return sentAt;
    }

    public void setSentAt(Time sentAt) {
        this.sentAt = sentAt;
    }

    public boolean isPendingResponse() {
        return pendingResponse;
    }

    public void setPendingResponse(boolean isPending) {
        this.pendingResponse = isPending;
    }

    public boolean isSms() {
        return sms;
    }

    public void setSms(boolean sms) {
        this.sms = sms;
    }

    public String getEventDescription() {
        return eventDescription;
    }

    public void setEventDescription(String eventDescription) {
        this.eventDescription = eventDescription;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public User getSender() {
        return sender;
    }

    public void setSender(User sender) {
        this.sender = sender;
    }

    public boolean isImportant() {
        return important;
    }

    public void setImportant(boolean important) {
        this.important = important;
    }

    public void addParsedDate(ParsedDate date) {
        parsedDates.add(date);
    }

    /**
     * Returns the live list, which addParsedDate also changes.
     */
    public List<ParsedDate> getParsedDates() {
        return parsedDates;
    }

    /**
     * Stores the given list itself rather than a copy, so later changes made by the caller show
     * through.
     */
    public void setParsedDates(List<ParsedDate> parsedDates) {
        this.parsedDates = parsedDates;
    }

    public Map<String, ParsedLocation> getParsedLocations() {
        return parsedLocations;
    }

    /**
     * Replaces the dates with a fresh list; if an element fails to parse, the exception propagates
     * and the list keeps only the elements before it.
     */
    public void setParsedDatesFromJson(JSONArray parsedDates) throws JSONException {
        this.parsedDates = new ArrayList<ParsedDate>();
        for (int i = 0; i < parsedDates.length(); i++) {
            JSONObject parsedDate = parsedDates.getJSONObject(i);

            ParsedDate date = ParsedDate.fromJsonObject(parsedDate);
            this.parsedDates.add(date);
        }
    }

    /**
     * Always clears earlier locations first, so a message with no wit data ends up with none. It
     * reads wit.outcome.entities.location, which may be an array of location objects or a single
     * object.
     */
    public void setParsedLocationFromJSON(JSONObject chatJSON) throws JSONException {
        parsedLocations = new Hashtable<String, ParsedLocation>();
        if (chatJSON.has("wit")) {
            JSONObject witResults;
            // If wit is present but is not an object, for example JSON null, parsing stops and no
            // locations are recorded.
            try {
                witResults = chatJSON.getJSONObject("wit");
            } catch (Exception e) {
                return;
            }
            if (witResults != null && witResults.has("outcome")) {
                JSONObject witOutcome = witResults.getJSONObject("outcome");
                if (witOutcome.has("entities")) {
                    JSONObject parsedEntities = witOutcome.getJSONObject("entities");
                    if (parsedEntities.has("location")) {
                        // getJSONArray throws when location is a single object, and the catch then
                        // handles it as one location.
                        try {
                            JSONArray locations = parsedEntities.getJSONArray("location");
                            for (int i = 0; i < locations.length(); i++) {
                                JSONObject o = locations.getJSONObject(i);
                                pushLocationFromJsonObject(o);
                            }
                        } catch (Exception e) {
                            JSONObject jsonLocation = parsedEntities.getJSONObject("location");
                            pushLocationFromJsonObject(jsonLocation);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds one location keyed by its value text. A missing or unparsable parsed part leaves an
     * empty ParsedLocation, and an entry with no value is skipped silently.
     */
    private void pushLocationFromJsonObject(JSONObject jsonLocation) {
        ParsedLocation location = new ParsedLocation();
        if (jsonLocation.has("parsed")) {
            try {
                location = ParsedLocation.fromJSON(jsonLocation.getJSONObject("parsed"));
            } catch (Exception e1) {
            }
        }
        try {
            parsedLocations.put(jsonLocation.getString("value"), location);
        } catch (Exception e1) {
        }
    }

    /**
     * Writes the keys that ChatCache.fromBundle reads, with type stored under both type and
     * chatType. The sender must be non-null, and the cast needs a Serializable list, such as the
     * ArrayList this class creates. The send time, event description and locations are not
     * written, so a message rebuilt from this bundle gets the current time.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("id", getId());
        bundle.putString("message", getMessage());
        bundle.putString("eventId", getEventId());
        bundle.putString("userId", getSender().getId());
        bundle.putString("userName", getSender().getFullName());
        bundle.putBoolean("important", isImportant());
        bundle.putBoolean("sms", isSms());
        bundle.putSerializable("parsedDates", (Serializable) getParsedDates());
        bundle.putString("mediaId", getMediaId());
        bundle.putString("type", getType());
        bundle.putString("chatType", getType());
        return bundle;
    }
}
