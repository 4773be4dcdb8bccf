/*
 * Displays one event in a ViewEventFragment and passes menu actions, picked pins, replies and
 * activity results on to that fragment. setUpFrag works out the event id from intent extras, saved
 * state or a viewEvent deep link, clears that event's unread chat count and notifications, and
 * hands the cached Event to the fragment. The activity listens to EventCache from onCreate until
 * onDestroy so the mute and unmute menu items follow changes to the shown event. The options menu
 * is kept in a field so those items can be updated after it is built.
 */
package com.brivodor.cast.Activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.brivodor.cast.EventApplication;
import com.brivodor.cast.Fragments.ViewEventFragment;
import com.brivodor.cast.Helpers.AuthCredentialCache;
import com.brivodor.cast.Helpers.UnreadChatCountCache;
import com.brivodor.cast.Interfaces.LocationPinListener;
import com.brivodor.cast.Interfaces.TimePinListener;
import com.brivodor.cast.Models.ChatMessage;
import com.brivodor.cast.Models.Event;
import com.brivodor.cast.Models.EventCache;
import com.brivodor.cast.Models.EventCacheListener;
import com.brivodor.cast.Models.ParsedLocation;
import com.brivodor.cast.Models.UserCache;
import com.brivodor.cast.R;

import java.util.Calendar;

public class ViewEventActivity
        extends CastActivity
        implements TimePinListener, LocationPinListener, EventCacheListener
{
    private static final String TAG = "ViewEventActivity";
    ViewEventFragment fragment;

    private Event event;

    /**
     * Set from the intent's fromCreate extra; when true, Back opens MainActivity instead of
     * returning to the previous screen.
     */
    boolean fromCreate = false;

    /**
     * Held from onCreateOptionsMenu so updateMuteMenuItems can change items later; null until the
     * menu is built.
     */
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventCache.addListener(this);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_create_event);

        Intent intent = getIntent();
        setUpFrag(intent, savedInstanceState);
    }

    private void setUpFrag(Intent intent, Bundle savedInstanceState) {
        Bundle b = intent.getExtras();

        String eventId = null;
        // Shown as the description until the real one is known, unless saved state supplies one.
        String eventDescription = "Loading...";
        Context c = getApplicationContext();

        if (b != null) {
            eventId = b.getString("eventid");
            fromCreate = b.getBoolean("fromCreate", false);
        }
        // Saved state wins over the intent extras, and a deep link below wins over both.
        if (savedInstanceState != null) {
            eventId = savedInstanceState.getString("eventId");
            eventDescription = savedInstanceState.getString("eventDescription");
        }
        // for deep links, get the path and set the eventId here
        if (intent.getData() != null) {
            Uri data = intent.getData();
            // Example: a URI whose host is viewEvent and whose path is /abc sets eventId to abc;
            // with no path segments the earlier id is kept.
            if (data.getHost().equals("viewEvent")) {
                if (!data.getPathSegments().isEmpty()) {
                    eventId = data.getPathSegments().get(0);
                }
            }
        }

        // With no id from any source, no fragment is added and event keeps its earlier value,
        // which is null on first launch.
        if (eventId != null) {
            UnreadChatCountCache unreadChatCountCache = new UnreadChatCountCache(c);
            unreadChatCountCache.clearUnreadChats(eventId);
            setEvent(EventCache.getOrCreate(eventId, eventDescription));

            // On restore, the fragment manager has already re-added the fragment. Take the saved
            // reference instead of adding a second fragment. A new intent's fragment replaces the
            // one shown.
            if (savedInstanceState == null) {
                fragment = new ViewEventFragment();
                fragment.setEvent(event);
                getSupportFragmentManager().beginTransaction().
                        replace(R.id.container, fragment).commit();
            } else {
                Log.d(TAG, "Restoring ViewEventFragment from savedInstanceState");
                fragment = (ViewEventFragment) getSupportFragmentManager().
                        getFragment(savedInstanceState, "fragment");
            }

            EventApplication.clearEventNotifications(c, event.getId());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.action_add).setVisible(false);
        boolean shareVisible = false;
        // Share shows only when an event and an active user both exist and that user's permissions
        // on the event allow invites.
        if (event != null && UserCache.getActiveUser() != null) {
            shareVisible = event.getPermissions().forUser(UserCache.getActiveUser()).isInviteAllowed();
        }
        menu.findItem(R.id.action_share_event).setVisible(shareVisible);
        menu.findItem(R.id.action_logout).setVisible(AuthCredentialCache.isLoggedIn());
        // Runs the mute update here too, because the menu field has only just been set.
        updateMuteMenuItems();
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Passing null skips saved state, so the id comes from the new intent and a new fragment
        // replaces the current one.
        setUpFrag(intent, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (event != null) {
            EventApplication.clearEventNotifications(getApplicationContext(), event.getId());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the ones setUpFrag reads back on restore. Without an event there is no
        // fragment to keep either.
        if (event != null) {
            outState.putString("eventId", event.getId());
            outState.putString("eventDescription", event.getDescription());
            getSupportFragmentManager().putFragment(outState, "fragment", fragment);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Registered in onCreate.
        EventCache.removeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_share_event:
                // The share intent is built only once the listener receives the loaded event,
                // using its description and cast-off URL in the subject and text.
                EventCache.getCastOffUrl(event, new EventCache.CastOffUrlListener() {
                    @Override
                    public void onCastOffUrlLoaded(Event loadedEvent) {
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.shareEventLinkSubject), loadedEvent.getDescription()));
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.shareEventLinkText), loadedEvent.getDescription(), loadedEvent.getCastOffUrl()));
                        startActivity(Intent.createChooser(sharingIntent, getString(R.string.shareEventLinkChooserTitle)));
                    }
                }); break;
            case R.id.action_mute:
            case R.id.action_unmute:
                // Both items send an RSVP of true; the second argument is true for mute and false
                // for unmute.
                fragment.rsvpToEvent(true, (id == R.id.action_mute));
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    public void onBackPressed() {
        if (!fromCreate) {
            super.onBackPressed();
        } else {
            // CLEAR_TOP with NEW_TASK brings MainActivity forward and removes the activities above
            // it in place of the normal back step.
            Intent goHome = new Intent(this, MainActivity.class);
            goHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            goHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(goHome);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handed straight to the fragment; super is not called.
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public void populateReply(ChatMessage chat) {
        fragment.populateReply(chat);
    }

    @Override
    public void pinDate(Calendar cal) {
        fragment.pinDate(cal);
    }

    @Override
    public void pinLocation(String location) {
        fragment.pinLocation(location);
    }

    @Override
    public void pinLocation(ParsedLocation location) {
        fragment.pinLocation(location);
    }

    @Override
    public void onEventCacheEventCreated(Event event) {
    }

    @Override
    public void onEventCacheEventUpdated(Event updatedEvent) {
        // Compares references, so only an update carrying the same Event object held here
        // refreshes the menu.
        if (updatedEvent == event) {
            updateMuteMenuItems();
        }
    }

    /**
     * Unmute shows when the active user has accepted and the event is muted, and mute shows when
     * they have accepted and it is not muted. Neither item shows for any other RSVP status. Does
     * nothing before the menu exists or without an event.
     */
    protected void updateMuteMenuItems() {
        if (event != null && menu != null) {
            Event.RSVP rsvp = event.getRsvpStatus(UserCache.getUser(AuthCredentialCache.getActiveUserId()));
            menu.findItem(R.id.action_unmute).setVisible(rsvp == Event.RSVP.ACCEPTED && event.isMuted());
            menu.findItem(R.id.action_mute).setVisible(rsvp == Event.RSVP.ACCEPTED && !event.isMuted());
        }
    }

    @Override
    public void onCastCacheInitialLoadComplete() {

    }
}
