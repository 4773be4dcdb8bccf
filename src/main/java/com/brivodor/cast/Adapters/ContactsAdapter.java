package com.brivodor.cast.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivodor.cast.Models.FullContact;
import com.brivodor.cast.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Contact list with name search and check marks.
 */
public class ContactsAdapter extends ArrayAdapter<FullContact> implements Filterable{
    /**
     * Unfiltered copy of the contacts. Filtering clears and refills the adapter's own list, so
     * this is the only place the full set survives.
     */
    ArrayList<FullContact> data = new ArrayList<FullContact>();
    /**
     * Keys are indices into data, not visible positions, so check marks survive filtering. For
     * example, with A, B and C and the filter "c" showing only C, checking row 0 stores key 2.
     */
    HashMap<Integer, Boolean> checkMap = new HashMap<Integer, Boolean>();

    // constructor for ContactsAdapter, copies the objects into an ArrayList:
    public ContactsAdapter(Context context, int resource, List<FullContact> objects) {
        super(context, resource, objects);
        data = new ArrayList<>(objects);
    }

    // sets the layout for each contact in the contacts list, finds the ids of said layout
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ContactHolder holder = null;

        // inflates the layout for each contact if there is no row to reuse
        if(row == null)
        {
            LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
            row = inflater.inflate(R.layout.contacts_list_item, parent, false);

            // creates a new ContactHolder object, holder
            holder = new ContactHolder();
            holder.imgIcon = (ImageView)row.findViewById(R.id.contactPhoto);
            holder.txtTitle = (CheckedTextView) row.findViewById(R.id.contactName);
            holder.contactNumber = (TextView) row.findViewById(R.id.contactNumber);

            row.setTag(holder);
        }
        else
        {
            // reuses the row
            holder = (ContactHolder)row.getTag();
        }

        FullContact currentItem = getItem(position);

        // sets the contact name
        holder.txtTitle.setText(currentItem.getDisplay());

        // sets the contact image
        holder.imgIcon.setImageBitmap(currentItem.getBitmap());

        // shows the contact's first phone number, if any
        ArrayList<String> p = currentItem.getPhoneNumber();
        if (p != null && !p.isEmpty()) {
            String firstPhoneNumber = p.get(0);
            holder.contactNumber.setText(firstPhoneNumber);
        } else {
            // Set explicitly because a reused row would otherwise keep the previous contact's
            // number. The check state below is reset for the same reason.
            holder.contactNumber.setText("");
        }

        // restores the checked state using the contact's index in the unfiltered data
        int checkedIndex = data.indexOf(getItem(position));
        // indexOf compares with equals, so equal contacts share one key and one check state.
        if(checkMap.containsKey(checkedIndex))
            holder.txtTitle.setChecked(checkMap.get(checkedIndex));
        else
            holder.txtTitle.setChecked(false);

        return row;
    }

    // lets us filter the contacts by display name
    public Filter getFilter()
    {
        Filter myFilter = new Filter() {

            // helps look for the text you typed into the search bar (constraint is the text you typed)
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results=new FilterResults();

                ArrayList<FullContact> FilteredArrayNames = new ArrayList<FullContact>();

                // collects all contacts whose name contains the constraint, ignoring case
                constraint=constraint.toString().toLowerCase();
                // An empty constraint matches every contact, since every string contains "".
                for(int i=0;i<data.size();i++) {
                    String dataNames=data.get(i).getDisplay();
                    if(dataNames.toLowerCase().contains(constraint.toString()))  {
                        FilteredArrayNames.add(data.get(i));
                    }
                }
                // exposing out final results:
                results.count=FilteredArrayNames.size();
                results.values=FilteredArrayNames;

                return results;
            }

            // invoked in the UI thread to show the results; with no matches all contacts are shown
            @Override
            protected void publishResults(CharSequence contraint, FilterResults results){
                // When nothing matches, the full list is shown rather than an empty one.
                if(results !=null && results.count>0){
                    clear();
                    addAll((ArrayList<FullContact>)results.values);
                    notifyDataSetChanged();
                }
                else{
                    clear();
                    addAll(data);
                    notifyDataSetChanged();
                }
            }
        };

        return myFilter;
    }

    // stores the checked state for the contact at index in checkMap
    public void setCheckedIndex(int index, boolean checked) {
        // index is a position in the list currently shown, which may be filtered. It is mapped to
        // the contact's index in data.
        int checkedIndex = data.indexOf(getItem(index));
        if (checkMap.containsKey(checkedIndex)) {
            checkMap.remove(checkedIndex);
        }
        checkMap.put(checkedIndex, checked);
    }

    static class ContactHolder
    {
        CheckedTextView txtTitle;
        ImageView imgIcon;
        TextView contactNumber;
    }
}
