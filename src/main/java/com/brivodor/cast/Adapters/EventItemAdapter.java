/*
 * Backs a list of events: each row shows the event description, the creator's photo, up to four
 * attendee photos with their RSVP status, a count of further attendees, and an unread-chat badge
 * whose style depends on whether any unread message is important. Unread data comes from an
 * UnreadChatCountCache keyed by event id, and photos go through ProfilePhotoHelper. Items are
 * added a page at a time with updateEvents, removed with clearEvents, and reordered by last
 * activity with sort. getView builds each row from scratch on every call.
 */
package com.brivodor.cast.Adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivodor.cast.EventApplication;
import com.brivodor.cast.Helpers.ProfilePhotoHelper;
import com.brivodor.cast.Helpers.UnreadChatCountCache;
import com.brivodor.cast.Models.Event;
import com.brivodor.cast.Models.User;
import com.brivodor.cast.R;

import java.util.Comparator;
import java.util.List;

public class EventItemAdapter extends ArrayAdapter<Event> {
    /**
     * Created once per adapter from the adapter's context; getView looks up each event's unread
     * count and important flag in it by event id.
     */
    protected UnreadChatCountCache unreadChatCountCache;
    String continuationToken = null;

    public EventItemAdapter(Context context, int resource, List<Event> objects) {
        super(context, resource, objects);

        unreadChatCountCache = new UnreadChatCountCache(context);
    }

    public void clearEvents(){
        this.clear();
    }

    /**
     * Appends rather than replaces, so existing items stay; a caller wanting a fresh list calls
     * clearEvents first. The token is kept alongside the added items.
     */
    public void updateEvents(List<Event> objects, String continuationToken) {
        this.continuationToken = continuationToken;
        this.addAll(objects);

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Casts the adapter's context to Activity, so the adapter must be built with an Activity
        // context or this throws ClassCastException. A new row is inflated on every call rather
        // than reusing convertView.
        LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
        View row = inflater.inflate(R.layout.list_item_event, parent, false);
        EventsHolder holder = new EventsHolder();
        holder.txtTitle = (TextView) row.findViewById(R.id.eventItemTitle);
        holder.txtChatCount = (TextView) row.findViewById(R.id.eventItemChatCount);
        holder.txtImportantChatBackground = (TextView) row.findViewById(R.id.eventItemImportantChatBackground);
        holder.txtImportantChatCount = (TextView) row.findViewById(R.id.eventItemImportantChatCount);
        holder.leftBlock = (TextView) row.findViewById(R.id.left_color_block);

        Typeface bodyFace = Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Light.ttf");
        holder.txtTitle.setTypeface(bodyFace);

        row.setTag(holder);

        Event currentItem = getItem(position);

        // The count sets the badge text, and the flag chooses between the plain badge and the
        // highlighted one.
        int numNewMessages = unreadChatCountCache.getUnreadChats(currentItem.getId());
        boolean hasImportantUnreadMessages = unreadChatCountCache.getImportantUnreadFlag(currentItem.getId());

        ImageView leaderImage = (ImageView) row.findViewById(R.id.leaderImage);
        ProfilePhotoHelper.load(EventApplication.getAppContext(), currentItem.getCreator(), null, leaderImage);

        holder.txtTitle.setText(currentItem.getDescription());
        holder.txtChatCount.setText(String.valueOf(numNewMessages));
        // Both badges carry the same number; only their visibility decides which one shows.
        holder.txtImportantChatCount.setText(String.valueOf(numNewMessages));

        // Zero unread hides every badge and leaves the left block's colour as the layout set it.
        // Otherwise, important unread messages show the highlighted badge with a yellow block, and
        // ordinary ones show the plain badge with a green block.
        if (numNewMessages == 0) {
            holder.txtChatCount.setVisibility(View.GONE);
            holder.txtImportantChatBackground.setVisibility(View.GONE);
            holder.txtImportantChatCount.setVisibility(View.GONE);
        } else {
            holder.txtChatCount.setVisibility(View.VISIBLE);
            if (hasImportantUnreadMessages) {
                holder.txtChatCount.setVisibility(View.GONE);
                holder.txtImportantChatBackground.setVisibility(View.VISIBLE);
                holder.txtImportantChatCount.setVisibility(View.VISIBLE);
                holder.leftBlock.setBackgroundColor(row.getResources().getColor(R.color.ralli_yellow));
            } else {
                holder.txtChatCount.setVisibility(View.VISIBLE);
                holder.txtImportantChatBackground.setVisibility(View.GONE);
                holder.txtImportantChatCount.setVisibility(View.GONE);
                holder.leftBlock.setBackgroundColor(row.getResources().getColor(R.color.ralli_green));
            }
        }

        final int MAX_ATTENDEE_IMAGES = 4;
        ImageView attendeeImages[] = new ImageView[MAX_ATTENDEE_IMAGES];
        attendeeImages[0] = (ImageView)row.findViewById(R.id.attendeeImage1);
        attendeeImages[1] = (ImageView)row.findViewById(R.id.attendeeImage2);
        attendeeImages[2] = (ImageView)row.findViewById(R.id.attendeeImage3);
        attendeeImages[3] = (ImageView)row.findViewById(R.id.attendeeImage4);


        List<User> eventAttendees = currentItem.getInvitees();

        // Remove organiser from eventAttendees list
        for (int i = 0; i < eventAttendees.size(); i ++) {
            // Only the first entry whose id equals the creator id is removed. The break also stops
            // the loop before it can skip the element that shifts into slot i.
            if (eventAttendees.get(i).getId().equals(currentItem.getCreatorId()))  {
                eventAttendees.remove(i);
                break;
            }
        }

        // Fills at most four image slots in list order, passing each attendee's RSVP status to the
        // photo loader; slots past the attendee count keep their layout visibility.
        for (int i = 0; i < eventAttendees.size() && i < MAX_ATTENDEE_IMAGES; i ++) {
            attendeeImages[i].setVisibility(View.VISIBLE);
            ProfilePhotoHelper.load(EventApplication.getAppContext(), eventAttendees.get(i), currentItem.getRsvpStatus(eventAttendees.get(i)), attendeeImages[i]);
        }

        TextView inviteOverflowCount = (TextView)row.findViewById(R.id.inviteOverflowCount);
        // Example: six attendees left after the organiser is removed fill four images and show "+
        // 2". With four or fewer, the overflow text keeps its layout visibility.
        if (eventAttendees.size() > MAX_ATTENDEE_IMAGES) {
            inviteOverflowCount.setText("+ " + (eventAttendees.size() - MAX_ATTENDEE_IMAGES));
            inviteOverflowCount.setVisibility(View.VISIBLE);
        }

        inviteOverflowCount.setTypeface(bodyFace);

        return row;
    }

    static class EventsHolder {
        TextView txtTitle;
        TextView txtChatCount;
        TextView txtImportantChatBackground;
        TextView txtImportantChatCount;
        TextView txtSubTitle;
        TextView leftBlock;
    }

    /**
     * Orders items by last activity, newest first. Time.compare is called with the second event
     * first, so when event A's last activity is later than B's the result is negative and A comes
     * first.
     */
    public void sort() {
        sort(new Comparator<Event>() {
            @Override
            public int compare(Event event, Event event2) {
                Time eventTime = event.getLastActivity();
                Time event2Time = event2.getLastActivity();

                return Time.compare(event2Time, eventTime);
            }
        });
    }
}
