/*
 * Shows the invitees of one event, named by the "eventId" argument, in a sticky-header list, with
 * a button that opens contact selection and a spinner for the active user's RSVP. updateListView
 * fetches the event from the web service, stores it through EventCache.fromJSON, copies its
 * invitees into inviteesArray, rebuilds the adapter and preselects the spinner from the user's
 * status, and only after that attaches the RSVP listener. Choosing an RSVP posts it and then calls
 * updateListView again whether the post succeeds or fails. Returning from the contacts screen also
 * refreshes.
 */
package com.brivodor.cast.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivodor.cast.Activities.ContactsActivity;
import com.brivodor.cast.Adapters.InviteeAdapter;
import com.brivodor.cast.EventApplication;
import com.brivodor.cast.Helpers.AuthCredentialCache;
import com.brivodor.cast.Helpers.TypefaceCache;
import com.brivodor.cast.Helpers.WebServiceHelper;
import com.brivodor.cast.Models.Event;
import com.brivodor.cast.Models.EventCache;
import com.brivodor.cast.Models.User;
import com.brivodor.cast.Models.UserCache;
import com.brivodor.cast.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ViewInviteesFragment extends Fragment {

    private static String TAG = "ViewInviteesFragment";
    private Spinner rsvpSpinner;

    /**
     * Stays null until the first fetch succeeds and is then replaced on each fetch through
     * updateInviteesList.
     */
    private ArrayList<User> inviteesArray;

    private StickyListHeadersListView listview;
    private Button contactsButton;
    /**
     * Taken from the cache at view creation, so it may be null, and replaced by the parsed event
     * on each fetch.
     */
    private Event event;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_view_invitees, container, false);

        listview = (StickyListHeadersListView) v.findViewById(R.id.inviteesListView);
        contactsButton = (Button) v.findViewById(R.id.contactsButton);

        // Set Typeface for view items
        Typeface font = TypefaceCache.get(this.getActivity(), "fonts/fontawesome-webfont.ttf");
        contactsButton.setTypeface(font);

        // The arguments must carry "eventId". It is read here and again on every refresh.
        event = EventCache.getEvent(getArguments().getString("eventId"));


        contactsButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                // When the active user may not invite, a dialog whose OK button only closes it is
                // shown instead. A null event skips this check.
                if (event != null && !event.getPermissions().forUser(UserCache.getActiveUser()).isInviteAllowed())
                {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.locked)
                            .setMessage(R.string.inviteLocked)
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }).show();
                    return;
                }

                Intent contactsIntent = new Intent(getActivity(), ContactsActivity.class);
                if (getArguments() != null)
                    contactsIntent.putExtra("eventId", getArguments().getString("eventId"));
                // Request code 0. onActivityResult ignores the code and the result, so any return
                // from the contacts screen refreshes.
                startActivityForResult(contactsIntent, 0);
            }
        });

        // populate the spinner
        rsvpSpinner = (Spinner) v.findViewById(R.id.rsvpSpinner);

        // Populate spinner menu
        final ArrayList<String> spinnerArray = new ArrayList<String>();
        // Order matters: position 0 means attending and 1 means not attending. This matches the
        // setSelection calls and the position == 0 test sent to rsvpToEvent.
        spinnerArray.add(getResources().getString(R.string.you_attending_string));
        spinnerArray.add(getResources().getString(R.string.you_not_attending_string));

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, spinnerArray);
        rsvpSpinner.setAdapter(spinnerArrayAdapter);

        // Initially populate the invitees screen
        updateListView();

        return v;

    }

    private void updateListView() {

        // Rebinds at once from the last fetched invitees, before the new request returns.
        if (getActivity() != null && listview != null && inviteesArray != null) {
            InviteeAdapter inviteesAdapter = new InviteeAdapter(getActivity(), event, inviteesArray);
            listview.setAdapter(inviteesAdapter);
        }

        // Detached so that selection changes made while refreshing do not post an RSVP. The
        // listener is attached again only after a successful fetch.
        rsvpSpinner.setOnItemSelectedListener(null);

        AuthCredentialCache.getApiKey();

        // The id comes from the arguments, since event is null until a fetch has cached it.
        WebServiceHelper.getEvent(getArguments().getString("eventId"), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    event = EventCache.fromJSON(jsonObject);

                    // Copy the list of invitees
                    ArrayList<User> invitees = new ArrayList<User>(event.getInvitees());
                    updateInviteesList(invitees);

                    if (getActivity() != null && listview != null && inviteesArray != null) {
                        InviteeAdapter inviteesAdapter = new InviteeAdapter(getActivity(), event, inviteesArray);
                        listview.setAdapter(inviteesAdapter);
                    }

                    String currentUserId = AuthCredentialCache.getActiveUserId();

                    // Stays null if the active user id matches no invitee.
                    User currentUser = null;
                    List<User> allUsers = event.getInvitees();
                    for (User user : allUsers) {
                        if (user.getId().equals(currentUserId)) {
                            currentUser = user;
                            break;
                        }
                    }

                    // Set the RSVP value for the current user
                    // Without animation the selection is laid out at once, so the listener attached
                    // below does not hear it as the user's choice.
                    if (event.getRsvpStatus(currentUser) == Event.RSVP.ACCEPTED)
                        rsvpSpinner.setSelection(0, false);
                    else if (event.getRsvpStatus(currentUser) == Event.RSVP.DECLINED)
                        rsvpSpinner.setSelection(1, false);


                    // create listen for rsvp feature
                    rsvpSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                            // Set RSVP of user to event

                            if (position == 0)
                                Log.d(TAG, "'Going' selected");
                            else
                                Log.d(TAG, "'Not Going' selected");

                            // position == 0 sends attending as true and position 1 sends false.
                            WebServiceHelper.rsvpToEvent(event.getId(), position == 0,  false, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject jsonObject) {
                                    // Refreshing also detaches the listener and attaches it again,
                                    // so the list and the spinner reflect the server's state.
                                    updateListView();
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    // Shown through the application context, so it still works if
                                    // this fragment has been detached.
                                    Toast.makeText(EventApplication.getAppContext(), "RSVP failed: ", Toast.LENGTH_SHORT).show();
                                    updateListView();
                                }
                            });

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                            // nothing selected
                        }
                    });


                } catch (Exception e) {
                    // Do nothing
                }
            }
        }, new Response.ErrorListener() {
            // A failed fetch is ignored, and the previous list stays on screen.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Do nothing
            }
        });


    }

    /**
     * Stores the given list as it is. The fetch handler passes in its own copy.
     */
    public void updateInviteesList(ArrayList<User> invitees) {
        inviteesArray = invitees;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        updateListView();
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

}
