/*
 * Makes API calls as a second client, straight to the same endpoint the app uses, so tests can
 * create events, invite contacts and reply without the app's screens. Each call sends its JSON
 * body with the key added as apikey and parses the reply as JSON.
 */
package com.brivodor.cast.jobs;

import com.brivodor.cast.Helpers.WebServiceHelper;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/** Test helper: another device's calls to the stand-in server's HTTP API. */
public final class Server {
    private Server() { }

    /**
     * Opens endpoint plus path, writes the body with the key put into that same object, then reads
     * the whole reply. getInputStream throws on an error status, so a failing call fails the test.
     */
    static JSONObject call(String method, String path, String key, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(WebServiceHelper.getServerEndpoint() + path).openConnection();
        c.setRequestMethod(method);
        c.setDoOutput(true);
        c.getOutputStream().write(body.put("apikey", key).toString().getBytes("UTF-8"));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    /** Creates an event as the key's account; returns its id. */
    public static String event(String key, String description) throws Exception {
        return call("PUT", "event/create", key, new JSONObject().put("event", new JSONObject().put("description", description)))
                .getJSONObject("event").getString("id");
    }

    /**
     * Invites one contact built from a full name and a single phone.
     */
    public static void invite(String key, String eventId, String name, String phone) throws Exception {
        JSONObject contact = new JSONObject().put("fullName", name).put("phones", new JSONArray().put(phone));
        call("POST", "event/" + eventId + "/invite", key, new JSONObject().put("contacts", new JSONArray().put(contact)));
    }

    /**
     * The rsvp string is sent as given.
     */
    public static void rsvp(String key, String eventId, String rsvp) throws Exception {
        call("POST", "event/" + eventId + "/rsvp", key, new JSONObject().put("rsvp", rsvp));
    }
}
