package com.brivodor.cast.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brivodor.cast.Models.ParsedLocation;
import com.brivodor.cast.R;

import java.util.ArrayList;

/**
 * Place suggestions, each row showing the place's name and vicinity.
 */
public class LocationAdapter extends ArrayAdapter<ParsedLocation> {

    public LocationAdapter(Context context, ArrayList<ParsedLocation> locations) {
        super(context, R.layout.location_list_item, locations);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.location_list_item, parent, false);
        }

        ParsedLocation location = getItem(position);
        ((TextView) row.findViewById(R.id.locationName)).setText(location.getName());
        ((TextView) row.findViewById(R.id.locationVicinity)).setText(location.getVicinity());

        return row;
    }
}
