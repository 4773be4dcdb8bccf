/*
 * Shows the cached events as a clickable list sorted by activity, opening a detail screen for the
 * tapped event and asking the cache for another page when scrolling reaches the bottom. It listens
 * to EventCache for created and updated events and for the end of the first load, re-sorting the
 * adapter and switching between the list and an onboarding panel when a loaded list is empty.
 * While resumed it is the application's event-list chat listener and keeps the message service
 * bound, and onPause undoes both. Incoming chat messages only re-sort the list.
 */
package com.brivodor.cast.Fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivodor.cast.Activities.ViewEventActivity;
import com.brivodor.cast.Adapters.EventItemAdapter;
import com.brivodor.cast.EventApplication;
import com.brivodor.cast.Helpers.AuthCredentialCache;
import com.brivodor.cast.Helpers.TypefaceCache;
import com.brivodor.cast.Helpers.WebServiceHelper;
import com.brivodor.cast.Interfaces.MessageNotificationListener;
import com.brivodor.cast.Models.ChatMessage;
import com.brivodor.cast.Models.Event;
import com.brivodor.cast.Models.EventCache;
import com.brivodor.cast.Models.EventCacheListener;
import com.brivodor.cast.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ViewEventsFragment extends Fragment implements MessageNotificationListener, EventCacheListener {

    private static String TAG = "ViewEventsFragment";
    private String nextPageToken = null;
    private LinearLayout onboarding;
    ListView eventsList;
    EventItemAdapter eventsAdapter;

    private boolean isUpdating;

    private ArrayList<Event> events;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {


    	Log.d(TAG, "onCreateView");

        // Registered per view, not per fragment, to match the removal in onDestroyView.
        EventCache.addListener(this);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_view_events, container, false);
        onboarding = (LinearLayout) v.findViewById(R.id.eventListOnboarding);
        TextView primaryOnboarding = (TextView) onboarding.findViewById(R.id.primaryOnboardingInfo);
        TextView secondaryOnboarding = (TextView) onboarding.findViewById(R.id.secondaryOnboardingInfo);

        // Set Typeface for view items
        Typeface bodyFont = TypefaceCache.get(this.getActivity(), "fonts/OpenSans-Light.ttf");
        primaryOnboarding.setTypeface(bodyFont);
        secondaryOnboarding.setTypeface(bodyFont);

        eventsList = (ListView) v.findViewById(R.id.eventList);

        eventsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {



                // The tapped row's Event id is passed to ViewEventActivity under the lowercase key
                // "eventid".
                if (adapterView.getAdapter() != null) {
                	EventItemAdapter adapter = (EventItemAdapter) adapterView.getAdapter();

                	String id = adapter.getItem(position).getId();

                    Intent newIntent = new Intent(getActivity(), ViewEventActivity.class).putExtra("eventid", id);
                    startActivity(newIntent);
                }
            }
        });

        eventsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // lastItem is one past the last visible row. For example, with rows 10 to 17
                // visible (firstVisibleItem 10, visibleItemCount 8) and 18 rows in total, 18
                // equals 18 and a page is requested. With 30 rows in total nothing happens.
                int lastItem = firstVisibleItem + visibleItemCount;

                // No further page is requested until the first load has finished, so an empty list
                // at startup does not trigger paging, nor after the last page.
                if (lastItem == totalItemCount && EventCache.isLoaded() && EventCache.hasMoreEvents()) {
                    Log.d(TAG, "infinite scrolling...");
                    // Passes true, while onResume passes false.
                    EventCache.refreshEvents(true);
                }
            }
        });

        // Also set in onResume, since onPause clears it and unbinds the service on every pause.
        EventApplication.setEventListChatListener(this);

        EventApplication.getInstance().bindMessageService();

        // Built once per fragment instance from the cache's activity-sorted list.
        if (eventsAdapter == null) {
            eventsAdapter = new EventItemAdapter(getActivity(), android.R.layout.simple_list_item_2, EventCache.getEventsSortedByActivity());
            eventsList.setAdapter(eventsAdapter);
        }

        return v;
    }


    public void onResume() {
    	super.onResume();

    	Log.d(TAG, "onResume");


        // Called with false on every resume, unlike the scroll handler's true.
        EventCache.refreshEvents(false);

        // Registers this device with the stored API key on each resume. Success needs no handling,
        // and a failure is only logged.
        WebServiceHelper.registerDevice(getActivity(), AuthCredentialCache.getApiKey(), new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject jsonObject) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(TAG, "Got volley error: ", volleyError);
                // Volley leaves networkResponse null when no server reply arrived, such as on a
                // timeout. The body is only logged when the server answered.
                if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    Log.e(TAG, "Got volley error: " + new String(volleyError.networkResponse.data));
                }
            }
        });

        EventApplication.setEventListChatListener(this);

        EventApplication.getInstance().bindMessageService();
    }

    public void onPause() {
        super.onPause();

        // Cleared so that no chat callbacks reach this fragment while it is paused.
        EventApplication.setEventListChatListener(null);

        EventApplication.getInstance().unbindMessageService();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registered in onCreateView, so a new view registers again.
        EventCache.removeListener(this);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onChatMessageReceived(final ChatMessage chat)
    {
        // Only reorders the existing rows and adds none.
        eventsAdapter.sort();
    }

    @Override
    public Event getEvent() {
        return null;
    }

    @Override
    public void onEventCacheEventCreated(Event e) {

        if (eventsAdapter == null) {
            // With no adapter yet, the list is built from the whole cache instead of adding e.
            eventsAdapter = new EventItemAdapter(getActivity(), android.R.layout.simple_list_item_2, EventCache.getEventsSortedByActivity());
            eventsList.setAdapter(eventsAdapter);
        } else {
            // With automatic notification off, the add and the sort cause a single refresh through
            // notifyDataSetChanged, which also turns ArrayAdapter notification back on.
            eventsAdapter.setNotifyOnChange(false);
            eventsAdapter.add(e);
            eventsAdapter.sort();
            eventsAdapter.notifyDataSetChanged();
        }

        showOrHideOnboarding();
    }

    protected void showOrHideOnboarding() {
        // Onboarding appears only when the list is empty after the first load. Before the load
        // finishes, an empty list stays visible rather than flashing the onboarding panel.
        if (eventsAdapter != null && eventsAdapter.getCount() == 0 && EventCache.isLoaded()) {
            onboarding.setVisibility(View.VISIBLE);
            eventsList.setVisibility(View.GONE);
        } else {
            onboarding.setVisibility(View.GONE);
            eventsList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onEventCacheEventUpdated(Event e) {
        // Cache updates can arrive before an adapter exists.
        if (eventsAdapter != null) {
            eventsAdapter.sort();
        }
    }

    @Override
    public void onCastCacheInitialLoadComplete() {
        // Only after the first load can an empty list be told apart from one still loading.
        showOrHideOnboarding();
    }
}
