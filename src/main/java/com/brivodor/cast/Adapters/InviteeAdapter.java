/*
 * Lists an event's invitees under sticky headers grouped by RSVP status. The constructor sorts the
 * users with UserComparator, then scans neighbours once to record where each run of equal status
 * starts and which status it holds. Every later header, section and position lookup reads those
 * two parallel lists instead of scanning again. Rows show a name and photo; headers show
 * attending, not attending or not responded text. Sections are computed only once, so later
 * changes to the list are not reflected in them.
 */
package com.brivodor.cast.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.brivodor.cast.EventApplication;
import com.brivodor.cast.Helpers.ProfilePhotoHelper;
import com.brivodor.cast.Helpers.UserComparator;
import com.brivodor.cast.Models.Event;
import com.brivodor.cast.Models.User;
import com.brivodor.cast.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class InviteeAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer{
    private LayoutInflater inflater;

    private List<User> users;
    private Event event;
    private Context context;
    /**
     * Start position of each run of equal RSVP status in the sorted list, ascending and beginning
     * with 0.
     */
    private ArrayList<Integer> sectionIndices;
    /**
     * RSVP status of each run, matched to sectionIndices by index.
     */
    private ArrayList<Event.RSVP> sectionHeaderTypes;

    public InviteeAdapter(Context context, Event event, List<User> users) {
        inflater = LayoutInflater.from(context);

        this.users = users;
        this.event = event;
        this.context = context;

        // Sorts the caller's list in place, because this.users is the same list object that was
        // passed in.
        Collections.sort(this.users, new UserComparator(event));

        sectionIndices = new ArrayList<Integer>();
        sectionHeaderTypes = new ArrayList<Event.RSVP>();

        // Reads users.get(0) unconditionally, so an empty list throws IndexOutOfBoundsException
        // here.
        sectionIndices.add(0);
        sectionHeaderTypes.add(event.getRsvpStatus(this.users.get(0)));

        // Example: statuses A, A, DECLINED, INVITED give sectionIndices [0, 2, 3] and
        // sectionHeaderTypes [A, DECLINED, INVITED].
        for (int i = 0; i < this.users.size() - 1; i++) {
            if (event.getRsvpStatus(this.users.get(i)) != event.getRsvpStatus(this.users.get(i + 1))) {
                sectionIndices.add(i + 1);
                sectionHeaderTypes.add(event.getRsvpStatus(this.users.get(i + 1)));
            }
        }
    }

    public int getCount() {
        return users.size();
    }

    public Object getItem(int position) {
        return users.get(position);
    }

    /**
     * The position serves as the id.
     */
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        TextView text;
    }

    class HeaderViewHolder {
        TextView text;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.invitees_list_item, parent, false);
        }

        TextView name = (TextView) convertView.findViewById(R.id.contactName);
        name.setText(users.get(position).getFullName());

        ImageView image = (ImageView) convertView.findViewById(R.id.contactPhoto);
        // Passes null for the RSVP status, so invitee photos are loaded without it, unlike
        // attendee photos in event rows.
        ProfilePhotoHelper.load(EventApplication.getAppContext(), users.get(position), null, image);

        return convertView;
    }

    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // Any status other than DECLINED or INVITED falls back to the attending text.
        String headerText = context.getString(R.string.attending_string);

        int section = getSectionForPosition(position);

        if (sectionHeaderTypes.get(section) == Event.RSVP.DECLINED) {
            headerText = context.getString(R.string.not_attending_string);
        } else if (sectionHeaderTypes.get(section) == Event.RSVP.INVITED) {
            headerText = context.getString(R.string.not_responded_string);
        }

        holder.text.setText(headerText);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Header id is the index of this user's RSVP section
        Event.RSVP currentStatus = event.getRsvpStatus(users.get(position));
        // indexOf returns the first section holding this status, and a status missing from the
        // list maps to 0; with the example lists above, a DECLINED user gets header id 1.
        return sectionHeaderTypes.contains(currentStatus) ? sectionHeaderTypes.indexOf(currentStatus) : 0;
    }

    @Override
    public int getPositionForSection(int section) {
        // Get the position in the list of the first occurrence of
        // this section's header value.
        if (section >= sectionIndices.size()) {
            section = sectionIndices.size() - 1;
        } else if (section < 0) {
            section = 0;
        }

        return sectionIndices.get(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Get the section that owns this position.
        // in other words, get the last section position that's
        // before this position.
        for (int i = 0; i < sectionIndices.size(); i++) {
            if (position < sectionIndices.get(i)) {
                return i - 1;
            }
        }

        return sectionIndices.size() - 1;
    }

    @Override
    public Object[] getSections() {
        // The section objects are the RSVP values themselves, one for each run.
        return sectionHeaderTypes.toArray();
    }
}
