/*
 * Models one event: its description, creator, invitees and their RSVP answers, pinned date and
 * location, and the ChatCache that holds its messages. Each Event builds its own ChatCache and
 * Permissions, and both keep only a weak reference back to it. Permissions holds event-wide
 * switches for inviting and pinning, and forUser gives the event's creator a copy with all three
 * switches on. Invitees are kept in a set and handed out sorted by UserComparator.
 */
package com.brivodor.cast.Models;

import android.text.format.Time;

import com.brivodor.cast.Helpers.UserComparator;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Event implements Serializable {
    private static final String TAG = "Event";
    String id;
    String creatorId;
    ParsedLocation parsedLocation;
    Calendar pinnedDate;
    ParsedLocation pinnedLocation;
    String description;
    Time lastActivity;
    Set<User> invitees;
    Map<User, RSVP> rsvpStatus;
    ChatCache chatCache;
    private String castOffUrl;
    private boolean loaded;
    private Permissions permissions;
    private boolean muted;

    protected Event() {
        lastActivity = new Time();
        // Last activity starts at a fixed placeholder time rather than now, until setLastActivity
        // replaces it.
        lastActivity.set(1, 1, 2014);
        invitees = new HashSet<User>();
        rsvpStatus = new HashMap<User, RSVP>();
        // The cache stores only a weak reference to this event.
        chatCache = new ChatCache(this);
        loaded = false;
        permissions = new Permissions(this);
    }

    protected Event(String id, String description) {
        this.description = description;
        this.id = id;
        lastActivity = new Time();
        lastActivity.set(1, 1, 2014);
        invitees = new HashSet<User>();
        rsvpStatus = new HashMap<User, RSVP>();
        chatCache = new ChatCache(this);
        loaded = false;
        permissions = new Permissions(this);
    }

    public Permissions getPermissions() {
        return permissions;
    }

    public void setPermissions(Permissions permissions) {
        this.permissions = permissions;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public ChatCache getChatCache() {
        return chatCache;
    }

    /**
     * The hash uses only the id, or 0 for a null id; equals is not overridden, so two Event
     * objects with the same id still count as different keys.
     */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public Time getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(Time lastActivity) {
        this.lastActivity = lastActivity;
    }

    public void addInvitee(User user) {
        invitees.add(user);
    }

    /**
     * Returns a sorted copy, so changing the list does not change the event's invitees.
     */
    public List<User> getInvitees() {
        List<User> inviteesList = new ArrayList<User>(invitees);
        Collections.sort(inviteesList, new UserComparator(this));
        return inviteesList;
    }

    /**
     * The string is upper-cased and must name an RSVP constant, for example "accepted" gives
     * ACCEPTED; any other value makes valueOf throw IllegalArgumentException.
     */
    public void setRsvpStatus(User user, String rsvp) {
        setRsvpStatus(user, RSVP.valueOf(rsvp.toUpperCase(Locale.ROOT)));
    }

    public void setRsvpStatus(User user, RSVP rsvp) {
        rsvpStatus.put(user, rsvp);
    }

    public RSVP getRsvpStatus(User user) {
        return rsvpStatus.get(user);
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    /**
     * Looks up the creator by id in UserCache, so the result depends on that cache holding the
     * user.
     */
    public User getCreator() {
        return UserCache.getUser(creatorId);
    }

    public ParsedLocation getParsedLocation() {
        return parsedLocation;
    }

    public Calendar getPinnedDate() {
        return pinnedDate;
    }

    /**
     * A null argument is ignored, so this setter cannot clear the pinned date.
     */
    public void setPinnedDate(Calendar pinnedDate) {
        if (pinnedDate != null) {
            this.pinnedDate = pinnedDate;
        }
    }

    public ParsedLocation getPinnedLocation() {
        return pinnedLocation;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public String getCastOffUrl() {
        return castOffUrl;
    }

    public void setCastOffUrl(String castOffUrl) {
        this.castOffUrl = castOffUrl;
    }

    public enum RSVP {
        INVITED,
        ACCEPTED,
        DECLINED
    }

    /**
     * Inner, non-static class: each instance also holds the Event that created it, apart from its
     * stored weak reference, and forUser reads the creator id through that enclosing event.
     */
    public class Permissions {
        private WeakReference<Event> event;

        private boolean isInviteAllowed;
        private boolean isPinLocationAllowed;
        private boolean isPinTimeAllowed;

        public Permissions(Event event) {
            this.event = new WeakReference<Event>(event);
            this.isInviteAllowed = true;
            this.isPinLocationAllowed = true;
            this.isPinTimeAllowed = true;
        }

        /**
         * Copy constructor; the copy keeps the same event reference and the same three switches.
         */
        public Permissions(Permissions p) {
            this.event = new WeakReference<Event>(p.event.get());
            this.isInviteAllowed = p.isInviteAllowed;
            this.isPinLocationAllowed = p.isPinLocationAllowed;
            this.isPinTimeAllowed = p.isPinTimeAllowed;
        }

        /**
         * The creator gets a fresh copy with every action allowed, leaving the shared object
         * unchanged. Any other user gets this same object, so changing it changes the event-wide
         * settings. The user and their id must be non-null.
         */
        public Permissions forUser(User user) {
            if (user.getId().equals(getCreatorId())) {
                Permissions p = new Permissions(this);
                p.isInviteAllowed = true;
                p.isPinLocationAllowed = true;
                p.isPinTimeAllowed = true;
                return p;
            }

            return this;
        }

        public boolean isInviteAllowed() {
            return isInviteAllowed;
        }

        public void setInviteAllowed(boolean isInviteAllowed) {
            this.isInviteAllowed = isInviteAllowed;
        }

        public boolean isPinLocationAllowed() {
            return isPinLocationAllowed;
        }

        public void setPinLocationAllowed(boolean isPinLocationAllowed) {
            this.isPinLocationAllowed = isPinLocationAllowed;
        }

        public boolean isPinTimeAllowed() {
            return isPinTimeAllowed;
        }

        public void setPinTimeAllowed(boolean isPinTimeAllowed) {
            this.isPinTimeAllowed = isPinTimeAllowed;
        }
    }
}
