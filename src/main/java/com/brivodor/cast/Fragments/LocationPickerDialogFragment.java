/*
 * Lets the user search places by name and pin either a suggested place or the typed text to the
 * host activity. Every edit of the search box starts a PlacesAutocompleteTask, which asks Google
 * Places for predictions near the device's last known location. Back on the UI thread, the task
 * stores them in items and fills the list, adding one extra row for the typed text. onItemClick
 * uses items to tell a prediction row from that extra row. The host activity must implement
 * LocationPinListener.
 */
package com.brivodor.cast.Fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;
import com.brivodor.cast.Adapters.LocationAdapter;
import com.brivodor.cast.Interfaces.LocationPinListener;
import com.brivodor.cast.Models.ParsedLocation;
import com.brivodor.cast.R;

import java.util.ArrayList;
import java.util.List;

import se.walkercrou.places.GooglePlaces;
import se.walkercrou.places.Prediction;

public class LocationPickerDialogFragment extends DialogFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * The task holds the fragment explicitly; the request runs in doInBackground and the list is
	 * updated in onPostExecute on the UI thread.
	 */
	private static class PlacesAutocompleteTask extends
			AsyncTask<String, Integer, List<Prediction>> {

		private LocationPickerDialogFragment fragment;
		private ListView placesList;
		private GooglePlaces client;
		/**
		 * Kept so onPostExecute can label the extra row with the same text that was searched.
		 */
		private String searchTerm;

		PlacesAutocompleteTask(LocationPickerDialogFragment fragment,
				GooglePlaces client, ListView placesList) {
			this.fragment = fragment;
			this.client = client;
			this.placesList = placesList;
		}

		@Override
		protected List<Prediction> doInBackground(String... params) {
			this.searchTerm = params[0];
			GooglePlaces.Param location = GooglePlaces.Param.name("location");
			LocationInfo li = new LocationInfo(fragment.getActivity());
			// The search is biased toward the last latitude and longitude that LocationInfo
			// recorded, sent as "lat,long".
			location.value(li.lastLat + "," + li.lastLong);
			GooglePlaces.Param radius = GooglePlaces.Param.name("radius");
			// Radius in meters, so about 20 km around that point.
			radius.value(20000);
			return client.getPlacePredictions(this.searchTerm, location,
					radius);
		}

		@Override
		protected void onPostExecute(List<Prediction> predictions) {
			// A picker dismissed while the request ran has no activity left to show results in.
			if (fragment.getActivity() == null) {
				return;
			}
			// Shared with onItemClick; rows 0 to size-1 are the predictions in the same order.
			fragment.items = predictions;
			ArrayList<ParsedLocation> vals = new ArrayList<ParsedLocation>();
			for (Prediction p : predictions) {
				vals.add(ParsedLocation.fromPrediction(p));
			}
			// Add custom location
			ParsedLocation customPlace = new ParsedLocation();
			customPlace.setShortName(searchTerm);
			customPlace
					.setVicinity(fragment.getActivity().getString(R.string.customPlace));
			// Appended last, so its position equals predictions.size(); with 4 predictions, for
			// example, it sits at position 4.
			vals.add(customPlace);
			placesList.setAdapter(new LocationAdapter(fragment.getActivity(),
					vals));
		}
	}

	private List<Prediction> items;
	private ListView placesList;
	private GooglePlaces client;

	private EditText placesSearch;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		LocationPinListener l = (LocationPinListener) getActivity();
		// A position at or past items.size() is the extra row, and a null items means no
		// predictions have arrived yet, so the typed text is pinned as a plain string.
		if (items == null || position >= items.size()) {
			l.pinLocation(placesSearch.getText().toString());
		} else {
			l.pinLocation(ParsedLocation.fromPrediction(items.get(position)));
		}
		dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		client = new GooglePlaces(getText(R.string.google_api_key).toString());
		client.setDebugModeEnabled(true);
		View v = inflater.inflate(R.layout.fragment_location_picker_dialog,
				container, false);

		placesSearch = (EditText) v.findViewById(R.id.placesSearch);
		placesSearch.requestFocus();

		placesSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				refreshAutocompleteResults();
			}

		});

		placesList = (ListView) v.findViewById(R.id.placesList);
		placesList.setOnItemClickListener(this);
		return v;
	}

	public void refreshAutocompleteResults() {
		String text = placesSearch.getText().toString();
		// An empty box starts no request, so the list keeps whatever results it last showed.
		if (text.isEmpty()) {
			return;
		}
		// A new task is made per call because an AsyncTask instance can only be executed once.
		new PlacesAutocompleteTask(this, client, placesList).execute(text);
	}

}
