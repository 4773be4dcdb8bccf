/*
 * Keeps one shared, in-memory Event per id and fills it from web-service JSON. Registered
 * listeners hear when an event first appears or changes. getEvent and getOrCreate hand out cached
 * objects at once, while loadSingleEvent, refreshEvents and getCastOffUrl send requests whose
 * callbacks later parse the response into those same objects through fromJSON. Paging state lives
 * in continuationToken, which each list response replaces, and a throttler gates list requests.
 * The map is guarded by locking on itself, and each event is locked on itself while its fields are
 * written.
 */
package com.brivodor.cast.Models;

import android.text.format.Time;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivodor.cast.Helpers.DateBeautifier;
import com.brivodor.cast.Helpers.RequestThrottler;
import com.brivodor.cast.Helpers.WebServiceHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventCache {
    /**
     * Page size sent with every list request in refreshEvents.
     */
    public static final int EVENTS_PER_PAGE = 10;
    /**
     * Keyed by event id; every read and write here synchronizes on this map, and code reaching
     * this protected field needs to lock on it too.
     */
    protected static Map<String,Event> eventCache = new HashMap<>();
    private static final String TAG = "EventCache";
    private static final CastCache<EventCacheListener> castCache = new CastCache<>();
    /**
     * Set from the last list response and cleared when a response carries none; hasMoreEvents
     * reads it to tell whether another page exists.
     */
    private static String continuationToken;
    /**
     * Decides in refreshEvents whether a list request is sent, and both callbacks tell it when
     * that request finishes.
     */
    private static RequestThrottler listThrottler = new RequestThrottler(5000);

    private EventCache() { }

    /**
     * Replaces any entry with the same id, so the newest object for an id wins.
     */
    protected static void cacheEvent(Event event){
        synchronized (eventCache) {
            eventCache.put(event.getId(), event);
        }
    }

    public static Event getEvent(String eventId) {
        synchronized (eventCache){
            return eventCache.get(eventId);
        }
    }

    /**
     * Returns a cached event as is and ignores description. Otherwise it caches a placeholder
     * built from the id and description, starts a network load and hands the placeholder to the
     * caller. Because the placeholder is cached first, fromJSON later finds and fills this same
     * object before listeners hear that it was created. Locking on the map is reentrant, so
     * getEvent and cacheEvent can lock it again inside.
     */
    public static Event getOrCreate(String eventId, String description) {
        synchronized (eventCache) {
            Event event = getEvent(eventId);
            if (event == null) {
                event = new Event(eventId, description);
                cacheEvent(event);
                loadNewEvent(eventId);
            }
            return event;
        }
    }

    /**
     * Reports the loaded event as newly created, even though its placeholder was already cached.
     */
    private static void loadNewEvent(String eventId) {
        loadSingleEvent(eventId, new EventLoadedListener() {
            @Override
            public void onEventLoaded(Event event) {
                emitCreatedEvent(event);
            }
        });
    }

    /**
     * Reloads an event that is already cached and reports it as updated instead of created.
     */
    public static void refreshEvent(Event event) {
        loadSingleEvent(event.getId(), new EventLoadedListener() {
            @Override
            public void onEventLoaded(Event event) {
                emitUpdatedEvent(event);
            }
        });
    }

    /**
     * Parses with emitEvent false, so fromJSON sends nothing itself and the given listener decides
     * between the created and updated notice. A network error or a JSON error is only logged, and
     * the listener is then not called.
     */
    private static void loadSingleEvent(String eventId, final EventLoadedListener listener) {
        WebServiceHelper.getEvent(eventId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Event event = fromJSON(response, false);
                    if (listener != null) {
                        listener.onEventLoaded(event);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Error loading event: "+error);
            }
        });
    }

    /**
     * With nextPage false, the list is fetched from the first page; with true, the next page is
     * requested using the stored token. Each event in the response goes through fromJSON with
     * notifications on, so listeners hear of new and changed events one by one. The throttler is
     * told the request is done after success, parse failure or network error alike.
     */
    public static void refreshEvents(boolean nextPage) {
        if (listThrottler.willMakeRequest(nextPage)) {
            Log.d(TAG, "making refreshEvents() request");
            // The token is captured when the request is sent; a reload from the start sends none.
            // The response then replaces it for the following page.
            final String localToken = nextPage ? continuationToken : null;
            WebServiceHelper.getEventsPage(EVENTS_PER_PAGE, localToken, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject object) {
                    Log.d(TAG, "got results response:" + object.toString());
                    try {
                        // getJSONArray throws when "events" is missing, which skips the token
                        // update and setLoaded below and lands in the catch.
                        JSONArray eventsArray = object.getJSONArray("events");
                        try {
                            // A missing token means the last page has been reached, so it is
                            // cleared and hasMoreEvents turns false.
                            continuationToken = object.getString("continuationToken");
                        } catch (JSONException e) {
                            continuationToken = null;
                        }

                        if (eventsArray != null) {
                            for (int i = 0; i < eventsArray.length(); i++) {
                                fromJSON(eventsArray.getJSONObject(i));
                            }
                        }

                        // Marked loaded only once a list response has parsed in full.
                        castCache.setLoaded(true);
                    } catch (JSONException ex) {
                        Log.e(TAG, "Exception parsing event response:", ex);
                    }
                    listThrottler.didCompleteRequest();
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            listThrottler.didCompleteRequest();
                        }
                    });
        }
    }

    public static Event fromJSON(JSONObject eventJSON) throws JSONException {
        return fromJSON(eventJSON, true);
    }

    /**
     * Accepts either a bare event object or one wrapped under "event". The id lookup and insert
     * happen together under the map lock, so two responses for one id share a single object;
     * fields are then written under the event's own lock. id, description and creator are
     * required, as is rsvp for each invitee, and a missing one throws. A new event is cached
     * before its fields are read, so after such a throw it stays cached with only its id. Optional
     * blocks left out of the JSON keep the event's previous values.
     */
    protected static Event fromJSON(JSONObject eventJSON, boolean emitEvent) throws JSONException {
        if (eventJSON.has("event")) {
            eventJSON = eventJSON.getJSONObject("event");
        }
        Event event;
        boolean created = false;
        synchronized (eventCache){
            event = getEvent(eventJSON.getString("id"));
            if (event == null) {
                event = new Event();
                event.id = eventJSON.getString("id");
                cacheEvent(event);
                created = true;
            }
        }
        synchronized (event) {

        event.description = eventJSON.getString("description");
        event.setCreatorId(eventJSON.getString("creator"));
        if (eventJSON.has("invitees")) {
            // Each invitee is also put in the user cache, and its rsvp string is recorded against
            // that user.
            JSONArray users = eventJSON.getJSONArray("invitees");
            for (int i = 0; i < users.length(); i++) {
                User user = UserCache.fromJSON(users.getJSONObject(i));
                event.addInvitee(user);
                UserCache.cacheUser(user);
                event.setRsvpStatus(user,users.getJSONObject(i).getString("rsvp"));
            }
        }
        // A fresh formatter on each call reads timestamps in the shared standard format as UTC;
        // the parsed instant is then copied into an Android Time.
        SimpleDateFormat sdf = new SimpleDateFormat(DateBeautifier.STANDARD_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        if (eventJSON.has("lastActivity")) {
            String lastActivityString = eventJSON.getString("lastActivity");
            // An unparsable timestamp is skipped, and the previous last activity stays.
            try {
                Date lastActivityDate = sdf.parse(lastActivityString);
                Time lastActivity = new Time();
                lastActivity.set(lastActivityDate.getTime());
                event.setLastActivity(lastActivity);
            } catch (ParseException ignored) { }
        }
        if (eventJSON.has("invite")) {
            JSONObject inviteJSON = eventJSON.getJSONObject("invite");
            event.setMuted(inviteJSON.getBoolean("muted"));
        }
        if (eventJSON.has("pins")) {
            JSONObject pinsObject = eventJSON.getJSONObject("pins");
            if (pinsObject.has("location")) {
                // A bad location pin is dropped silently and leaves the old pin. A bad time pin
                // below is printed, but it likewise leaves the old pin, since setPinnedDate is
                // never reached.
                try {
                    event.pinnedLocation = ParsedLocation.fromJSON(pinsObject.getJSONObject("location"));
                } catch (Exception ignored) {}
            }
            if (pinsObject.has("time")) {
                try {
                    event.setPinnedDate(ParsedDate.fromJsonString(pinsObject.getString("time")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Each permission flag changes only when its key is present.
        if (eventJSON.has("permissions")) {
            JSONObject permissionsJSON = eventJSON.getJSONObject("permissions");
            if (permissionsJSON.has("invite")) {
                event.getPermissions().setInviteAllowed(permissionsJSON.getBoolean("invite"));
            }
            if (permissionsJSON.has("pins")) {
                JSONObject pinsJSON = permissionsJSON.getJSONObject("pins");
                if (pinsJSON.has("location")) {
                    event.getPermissions().setPinLocationAllowed(pinsJSON.getBoolean("location"));
                }
                if (pinsJSON.has("time")) {
                    event.getPermissions().setPinTimeAllowed(pinsJSON.getBoolean("time"));
                }
            }
        }

        // Listeners are called while this event's lock is still held.
        event.setLoaded(true);
        if (emitEvent) {
            if (created) {
                emitCreatedEvent(event);
            } else {
                emitUpdatedEvent(event);
            }
        }

        return event;
        }
    }

    private static void emitUpdatedEvent(Event event) {
        // Runs each listener on whatever thread called this method.
        for (EventCacheListener l : castCache.listeners) {
            l.onEventCacheEventUpdated(event);
        }
    }

    private static void emitCreatedEvent(Event event) {
        for (EventCacheListener l : castCache.listeners) {
            l.onEventCacheEventCreated(event);
        }
    }

    /**
     * The values are copied under the map lock and sorted outside it, so the cache stays usable
     * during the sort. Each comparison looks the events up again by id and orders them by last
     * activity, newest first. With A at 10:00 and B at 09:00, Time.compare(B, A) is negative, so A
     * comes before B.
     */
    public static List<Event> getEventsSortedByActivity() {
        List<Event> list;
        synchronized (eventCache) {
            list = new ArrayList<>(eventCache.values());
        }
        Collections.sort(list, new Comparator<Event>() {
            @Override
            public int compare(Event lhs, Event rhs) {
                Time lhsTime = EventCache.getEvent(lhs.getId()).getLastActivity();
                Time rhsTime = EventCache.getEvent(rhs.getId()).getLastActivity();
                return Time.compare(rhsTime, lhsTime);
            }
        });
        return list;
    }

    public interface CastOffUrlListener {
        void onCastOffUrlLoaded(Event event);
    }

    /**
     * When the event already holds a URL, the listener is called at once on the caller's thread.
     * Otherwise it is called after the fetch, which stores the URL on the event so the next call
     * answers immediately. If the request fails or the response has no "url", the listener is
     * never called.
     */
    public static void getCastOffUrl(final Event event, final CastOffUrlListener listener) {
        // if already have an URL, return it immediately
        if (event.getCastOffUrl() != null) {
            listener.onCastOffUrlLoaded(event);

        // otherwise, request it and send to listener once loaded
        } else {
            WebServiceHelper.getCastOff(event.getId(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        String url = response.getString("url");
                        event.setCastOffUrl(url);
                        listener.onCastOffUrlLoaded(event);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            },new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Error loading CastOff: "+error);
                }
            });
        }
    }

    protected interface EventLoadedListener {
        void onEventLoaded(Event event);
    }

    public static boolean addListener(EventCacheListener listener) {
        return castCache.addListener(listener);
    }

    public static boolean removeListener(EventCacheListener listener) {
        return castCache.removeListener(listener);
    }

    /**
     * Reflects the flag that refreshEvents sets after a fully parsed list response.
     */
    public static boolean isLoaded() {
        return castCache.isLoaded();
    }

    /**
     * False before any list response has arrived and after the last page.
     */
    public static boolean hasMoreEvents() {
        return continuationToken != null;
    }
}
