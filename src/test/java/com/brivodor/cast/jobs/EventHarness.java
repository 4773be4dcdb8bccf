/*
 * Base for event-screen tests. setUpEvent signs in "me", adds a host account, has one of the two
 * create the event through Server.call and invites the other, and every call uses the user's API
 * key stored in keys. open() then builds ViewEventActivity for that id and waits until the screen
 * has loaded. The view helpers read from act, so they work only after open, and open needs id from
 * setUpEvent.
 */
package com.brivodor.cast.jobs;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivodor.cast.Activities.ViewEventActivity;
import com.brivodor.cast.AppHarness;
import com.brivodor.cast.Helpers.AuthCredentialCache;
import com.brivodor.cast.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/** Event-screen helpers: accounts and events made through the server's HTTP API, the screen opened by id. */
public abstract class EventHarness extends AppHarness {
    /**
     * Maps each account id to its API key. api looks keys up here, so a user not added through
     * setUpEvent or user gets a null key.
     */
    private final Map<String, String> keys = new HashMap<>();
    private final Random random = new Random();
    protected String me, host, id;
    protected ViewEventActivity act;
    protected ActivityController<ViewEventActivity> screen;

    private String phone() {
        // "415" followed by 7 random digits from 1000000 to 9999999, giving a ten-digit number, so
        // accounts from different tests seldom share a phone.
        return "415" + (1000000 + random.nextInt(9000000));
    }

    protected void setUpEvent(boolean mine, String description) throws Exception {
        me = signIn(phone(), "Ann", "Lee");
        keys.put(me, AuthCredentialCache.getApiKey());
        host = user("Hal", "Host");
        // mine chooses whether "me" or the host creates the event; the new id is read from the
        // "event" object in the response.
        id = api("PUT", "event/create", mine ? me : host, new JSONObject().put("event",
                new JSONObject().put("description", description))).getJSONObject("event").getString("id");
        invite(mine ? host : me);
    }

    protected String user(String given, String family) {
        String user = server.addAccount(phone(), given, family);
        keys.put(user, apiKey(user));
        return user;
    }

    protected void invite(String user) throws Exception {
        // Invites as the event's creator as recorded on the server, sending the user's first phone
        // number.
        String by = server.events.get(id).creatorId;
        api("POST", "event/" + id + "/invite", by, new JSONObject().put("contacts", new JSONArray().put(
                new JSONObject().put("phones", new JSONArray().put(server.accounts.get(user).phones.get(0))))));
    }

    protected void say(String user, String text) throws Exception {
        api("PUT", "event/" + id + "/chat/message", user, new JSONObject().put("message", text));
    }

    protected JSONObject api(String method, String path, String user, JSONObject body) throws Exception {
        return Server.call(method, path, keys.get(user), body);
    }

    protected void open() {
        screen = Robolectric.buildActivity(ViewEventActivity.class, new Intent(app, ViewEventActivity.class).putExtra("eventid", id)).setup();
        act = screen.get();
        // Waits until the description matches the server's, the chat cache is loaded, and
        // AppHarness's settled() holds, so tests start from a quiet screen.
        await("event", () -> text(R.id.eventDescription).equals(server.events.get(id).description)
                && act.getEvent().getChatCache().isLoaded() && settled());
    }

    protected Menu menu() {
        Menu menu = new RoboMenu(act);
        act.onCreateOptionsMenu(menu);
        return menu;
    }

    protected String text(int viewId) {
        return ((TextView) act.findViewById(viewId)).getText().toString();
    }

    protected int shown(int viewId) {
        return act.findViewById(viewId).getVisibility();
    }

    protected ListView chat() {
        return act.findViewById(R.id.messageListView);
    }

    protected View row(int position) {
        ListView list = chat();
        // Builds the row view fresh from the adapter, so it works before the list is laid out.
        return list.getAdapter().getView(position, null, list);
    }
}
