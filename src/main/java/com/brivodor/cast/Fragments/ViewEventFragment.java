/*
 * Shows one event's details and lets the user act on it: the description, the pinned location and
 * date, creator and invitee photos, accept/decline RSVP buttons, and an embedded chat child
 * fragment. The Event is handed in through setEvent. The fragment keeps it in sync by registering
 * with EventCache in onCreateView and redrawing in refreshDisplayedData whenever the cache reports
 * that same instance updated. Each user action (RSVP, pinning a date or location, editing the
 * description) goes through a WebServiceHelper call whose callbacks update the views or show a
 * toast. The event id and description are saved in the instance state so the event can be fetched
 * again from EventCache after recreation.
 */
package com.brivodor.cast.Fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivodor.cast.Activities.ViewInviteesActivity;
import com.brivodor.cast.EventApplication;
import com.brivodor.cast.Helpers.AuthCredentialCache;
import com.brivodor.cast.Helpers.DateBeautifier;
import com.brivodor.cast.Helpers.ProfilePhotoHelper;
import com.brivodor.cast.Helpers.TypefaceCache;
import com.brivodor.cast.Helpers.WebServiceHelper;
import com.brivodor.cast.Interfaces.LocationPinListener;
import com.brivodor.cast.Models.ChatMessage;
import com.brivodor.cast.Models.Event;
import com.brivodor.cast.Models.EventCache;
import com.brivodor.cast.Models.EventCacheListener;
import com.brivodor.cast.Models.ParsedLocation;
import com.brivodor.cast.Models.User;
import com.brivodor.cast.Models.UserCache;
import com.brivodor.cast.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the PopupMenu listener for the location pin menu, as the LocationPinListener that
 * receives chosen locations, and as the EventCacheListener that receives update notifications.
 */
public class ViewEventFragment extends Fragment implements PopupMenu.OnMenuItemClickListener, LocationPinListener, EventCacheListener {
    private static String TAG = "ViewEventFragment";
    /**
     * Child fragment placed in chatFragmentHolder; it is created fresh on first creation and
     * looked up from the child fragment manager on restore. Activity results and reply requests
     * are forwarded to it.
     */
    private ChatFragment chatFragment;
    private View v;
    private TextView descriptionText;
    private LinearLayout acceptDeclineButtons;
    private LinearLayout locationPinContainer, datePinContainer;
    private RelativeLayout pinsContainer;
    private TextView locationPin, locationPinIcon, datePin, datePinIcon;
    /**
     * Replaced with the event's invitee list on each refresh. It starts as an empty list in
     * onCreateView, so the invitee screen opened before the event loads receives an empty list.
     */
    private List<User> invitees;
    private ImageView leaderImage;
    /**
     * The four invitee photo slots rsvpImage1 to rsvpImage4, filled in order by
     * refreshDisplayedData; its length is MAX_ATTENDEE_IMAGES.
     */
    private ImageView[] attendeeImages;
    private TextView inviteOverflowCount;
    private final int MAX_ATTENDEE_IMAGES = 4;

    // Event data model
    private Event event = null;
    /**
     * Compares by reference, so passing the instance already held does nothing, not even a cache
     * refresh. A new event is drawn at once if the fragment is added and the event is loaded. A
     * cache refresh is then requested so that fresher data can arrive through
     * onEventCacheEventUpdated.
     */
    public void setEvent(Event event) {
        if (event != this.event) {
            this.event = event;
            refreshDisplayedData();

            // Explicitly trigger a refresh
            EventCache.refreshEvent(this.event);
        }
    }

    // Fragment lifecycle functions
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_view_event, container, false);

        descriptionText = (TextView) v.findViewById(R.id.eventDescription);
        acceptDeclineButtons = (LinearLayout) v.findViewById(R.id.acceptDeclineButtons);
        Typeface bodyFace = Typeface.createFromAsset(getResources().getAssets(), "fonts/OpenSans-Light.ttf");
        descriptionText.setTypeface(bodyFace);

        // Set some fontawesome icons
        Button cancelButton = (Button)v.findViewById(R.id.closeDescriptionButton);
        // The icon font comes from TypefaceCache and is reused for the close button and both pin
        // icons, while the body font is created straight from the assets.
        Typeface fontAwesome = TypefaceCache.get(getActivity(), "fonts/fontawesome-webfont.ttf");
        cancelButton.setTypeface(fontAwesome);

        // Setup the location pin controls
        pinsContainer = (RelativeLayout) v.findViewById(R.id.pinsContainer);
        locationPinContainer = (LinearLayout) v.findViewById(R.id.locationPinContainer);
        locationPinIcon = (TextView) v.findViewById(R.id.locationPinIcon);
        locationPin = (TextView) v.findViewById(R.id.locationPin);
        locationPinIcon.setTypeface(fontAwesome);
        locationPin.setTypeface(bodyFace);
        locationPinContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a location already pinned, a popup offers to change it or open the map
                // (handled in onMenuItemClick). Without one, the picker opens directly, still
                // behind the permission check.
                if (event.getPinnedLocation() != null) {
                    PopupMenu menu = new PopupMenu(getActivity(), v);
                    menu.setOnMenuItemClickListener(ViewEventFragment.this);
                    menu.inflate(R.menu.location_pin);
                    menu.show();
                } else {
                    showLocationPickerDialog();
                }
            }
        });

        datePinContainer = (LinearLayout)v.findViewById(R.id.datePinContainer);
        datePinIcon = (TextView) v.findViewById(R.id.datePinIcon);
        datePin = (TextView) v.findViewById(R.id.datePin);
        datePinIcon.setTypeface(fontAwesome);
        datePin.setTypeface(bodyFace);
        datePinContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Permissions are checked for the active user; when pinning a time is not allowed,
                // only a locked notice is shown and no picker opens.
                if (!event.getPermissions().forUser(UserCache.getActiveUser()).isPinTimeAllowed()) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.locked)
                            .setMessage(R.string.datePinLocked)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).show();
                } else {
                    // Any picker dialog still attached under the same tag is removed in the same
                    // transaction before the new one is shown, so at most one exists. Adding to
                    // the back stack lets Back dismiss it.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment prev = getFragmentManager().findFragmentByTag("DateTimePickerDialogFragment");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);

                    // Show the date picker fragment over the top of the current ui.
                    DateTimePickerDialogFragment newFragment = new DateTimePickerDialogFragment();

                    // Set up any initial state
                    if (event.getPinnedDate() != null) {
                        // The picker starts at the current pinned date when one exists; otherwise
                        // it is left as created.
                        newFragment.setTime(event.getPinnedDate());
                    }

                    newFragment.show(ft, "DateTimePickerDialogFragment");
                }
            }
        });

        leaderImage = (ImageView) v.findViewById(R.id.leaderImage);
        leaderImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the invitee list, passing a new ArrayList copy of invitees and the event
                // id as extras.
                startActivity(new Intent(getActivity(), ViewInviteesActivity.class)
                        .putExtra("invitees", new ArrayList<>(invitees))
                        .putExtra("eventId", event.getId()));
            }
        });

        // Setup accept/decline buttons to send actual RSVPs
        Button acceptButton = (Button) v.findViewById(R.id.acceptButton);
        acceptButton.setTypeface(bodyFace);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons send the RSVP unmuted; the second argument of rsvpToEvent is the
                // mute flag.
                rsvpToEvent(true, false);
            }
        });

        Button declineButton = (Button) v.findViewById(R.id.declineButton);
        declineButton.setTypeface(bodyFace);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rsvpToEvent(false, false);
            }
        });

        // Tapping the thumbnail row opens the same invitee screen as the leader image, guarded
        // against a missing event.
        LinearLayout rsvpThumbs = (LinearLayout) v.findViewById(R.id.rsvpThumbsLine1);
        rsvpThumbs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (event != null) {
                    startActivity(new Intent(getActivity(), ViewInviteesActivity.class)
                            .putExtra("invitees", new ArrayList<>(invitees))
                            .putExtra("eventId", event.getId()));
                }
            }
        });

        invitees = new ArrayList<>();
        // On restore, the child fragment manager has already re-added the chat.
        chatFragment = savedInstanceState == null ? new ChatFragment()
                : (ChatFragment) getChildFragmentManager().findFragmentById(R.id.chatFragmentHolder);

        attendeeImages = new ImageView[MAX_ATTENDEE_IMAGES];
        attendeeImages[0] = (ImageView) v.findViewById(R.id.rsvpImage1);
        attendeeImages[1] = (ImageView) v.findViewById(R.id.rsvpImage2);
        attendeeImages[2] = (ImageView) v.findViewById(R.id.rsvpImage3);
        attendeeImages[3] = (ImageView) v.findViewById(R.id.rsvpImage4);

        inviteOverflowCount = (TextView) v.findViewById(R.id.rsvpOverflowCount);
        inviteOverflowCount.setTypeface(bodyFace);

        // Retrieve this event from cache, if generated
        if (savedInstanceState != null) {
            Log.d(TAG, "Restoring event from savedInstanceState");
            // Restore rebuilds the event from the id and description stored by
            // onSaveInstanceState; setEvent then asks the cache to refresh it so the rest of the
            // data follows.
            setEvent(EventCache.getOrCreate(savedInstanceState.getString("eventId"), savedInstanceState.getString("eventDescription")));
        }

        // This must follow the restore above so that the chat gets the same event instance this
        // fragment holds.
        chatFragment.setEvent(event);
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().add(R.id.chatFragmentHolder, chatFragment).commit();
        }

        // Refresh view data
        EventCache.addListener(this);
        // refreshDisplayedData dereferences event, so on first creation setEvent must already have
        // been called before this view is created.
        refreshDisplayedData();

        return v;
    }

    public void showLocationPickerDialog() {
        // Same locked-notice handling as the date pin, here checked against the location
        // permission. This method is also the entry point for the popup's change-pin item.
        if (!event.getPermissions().forUser(UserCache.getActiveUser()).isPinLocationAllowed()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.locked)
                    .setMessage(R.string.locationPinLocked)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
        } else {
            // Same single-dialog pattern as the date picker, under its own tag. No initial
            // location is handed to the picker.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("LocationPickerDialogFragment");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // Show the location picker fragment over the top of the current ui.
            LocationPickerDialogFragment newFragment = new LocationPickerDialogFragment();
            newFragment.show(ft, "LocationPickerDialogFragment");
        }
    }

    /**
     * Results are passed on to the chat fragment only; this fragment handles none itself.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forward results to the chat fragment
        chatFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // getActivity is null while detached. The refreshed data comes back through
        // onEventCacheEventUpdated.
        if (this.getActivity() != null) {
            // Explicitly refresh event
            EventCache.refreshEvent(this.event);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering here pairs with addListener in onCreateView, so a destroyed view no longer
        // receives redraw calls.
        super.onDestroyView();
        // Registered in onCreateView, so a new view registers again.
        EventCache.removeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id and description are stored; the restore path in onCreateView passes them to
        // EventCache.getOrCreate. event must be set when this runs.
        outState.putString("eventId", this.event.getId());
        outState.putString("eventDescription", this.event.getDescription());
    }

    // Remaining logic
    public void rsvpToEvent(boolean isGoing, boolean mute) {
        // On success the buttons are hidden right away and the cache is asked to refresh, so the
        // new RSVP status comes back through the listener. On failure only a toast is shown and
        // the buttons stay visible.
        WebServiceHelper.rsvpToEvent(event.getId(), isGoing, mute, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                // Hide the accept/decline buttons; implies that finally responded
                acceptDeclineButtons.setVisibility(View.GONE);

                // Update the local RSVP status
                EventCache.refreshEvent(event);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(EventApplication.getAppContext(), "RSVP failed: ", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Posts the text change to the UI thread through the host activity, so it can be called from
     * network callbacks. A null location leaves the previous text in place. The fragment must
     * still be attached when this runs.
     */
    private void showPinnedLocation(final ParsedLocation parsedLocation) {
        if (parsedLocation != null) {
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    locationPin.setText(parsedLocation.getName());
                }
            };
            this.getActivity().runOnUiThread(myRunnable);
        }
    }


    /**
     * Works like showPinnedLocation but for the date, formatted by DateBeautifier with its second
     * argument set to true.
     */
    private void showPinnedDate(final Calendar pinnedDate) {
        if (pinnedDate != null) {
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    datePin.setText(DateBeautifier.fromCalendar(pinnedDate, true));
                }
            };
            this.getActivity().runOnUiThread(myRunnable);
        }
    }

    public void pinDate(Calendar date) {

        // Unlike the pinLocation calls, this one passes the stored API key explicitly. On success
        // the response is parsed with EventCache.fromJSON and only the returned event's pinned
        // date is shown; a parsing exception is caught and leaves the old date on screen.
        final String apikey = AuthCredentialCache.getApiKey();
        WebServiceHelper.pinDate(event.getId(), date, apikey, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                try {
                    Event returnedEvent = EventCache.fromJSON(jsonResponse);
                    showPinnedDate(returnedEvent.getPinnedDate());
                } catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(EventApplication.getAppContext(), "Please try again", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void pinLocation(String matchedText) {
        // Pins a location given as free text. The location shown afterwards is the one parsed from
        // the server response, not the text that was sent.
        WebServiceHelper.pinLocation(event.getId(), matchedText, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                try {
                    Event returnedEvent = EventCache.fromJSON(jsonResponse);
                    showPinnedLocation(returnedEvent.getPinnedLocation());
                } catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(EventApplication.getAppContext(), "Please try again", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void pinLocation(ParsedLocation parsedLocation) {
        // Same as the text overload, but sends an already parsed location.
        WebServiceHelper.pinLocation(event.getId(), parsedLocation, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                try {
                    Event returnedEvent = EventCache.fromJSON(jsonResponse);
                    showPinnedLocation(returnedEvent.getPinnedLocation());
                } catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(EventApplication.getAppContext(), "Please try again", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void editDescription() {
        // Opens the editor prefilled with the currently shown description.
        editDescription(null);
    }

    /**
     * A non-null newDescription prefills the editor and, if it differs from the shown text, shows
     * the send button at once. The text shown at call time is captured in description and is what
     * a failed update puts back.
     */
    public void editDescription(String newDescription) {
        final TextView descriptionTextView = (TextView)v.findViewById(R.id.eventDescription);
        String description = descriptionTextView.getText().toString();
        if (newDescription == null) {
            newDescription = description;
        }

        final View editableDescriptionArea = v.findViewById(R.id.editableEventTitleContainer);
        final EditText editableDescription = (EditText)editableDescriptionArea.findViewById(R.id.eventDescriptionEditable);
        editableDescription.setText(newDescription);

        final ImageButton editDescriptionButton = (ImageButton)v.findViewById(R.id.eventDescriptionEditableSendButton);
        final Button cancelButton = (Button)v.findViewById(R.id.closeDescriptionButton);

        if (!description.equals(newDescription)) {
            editDescriptionButton.setVisibility(View.VISIBLE);
        }

        editDescriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the editor text at click time, not at the time editDescription was called.
                final String editedDescription = editableDescription.getText().toString();

                // Instant local update
                descriptionTextView.setText(editedDescription);
                // The new text is shown at once, before the server confirms it. On failure the old
                // text is shown again and the editor is reopened with the edited text still in it.
                editableDescriptionArea.setVisibility(View.GONE);
                descriptionTextView.setVisibility(View.VISIBLE);

                getActivity().getSharedPreferences("com.brivodor.eventapp", Context.MODE_PRIVATE);
                // Send the updated description to the server.
                String apikey = AuthCredentialCache.getApiKey();
                // Sends the text read on click. Success only shows a toast, because the view
                // already shows the new text.
                WebServiceHelper.updateEvent(event.getId(), apikey, editedDescription, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonResponse) {
                        Toast.makeText(EventApplication.getAppContext(), "Event update sent!", Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Rollback the visual change, the shown text included
                        descriptionTextView.setText(description);
                        editableDescriptionArea.setVisibility(View.VISIBLE);
                        descriptionTextView.setVisibility(View.GONE);

                        Toast.makeText(EventApplication.getAppContext(), "Updating event failed!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        // The editor replaces the description view until send or cancel hides it again.
        editableDescriptionArea.setVisibility(View.VISIBLE);
        descriptionTextView.setVisibility(View.GONE);

        editableDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Compares against the currently shown text, so after a send the button hides
                // whenever the editor matches the new description. Example: with "Lunch" shown,
                // typing "Lunch!" shows the button, and deleting the "!" hides it again.
                String editedDescription = editableDescription.getText().toString();
                String description = descriptionTextView.getText().toString();

                if (!description.equals(editedDescription)) {
                    editDescriptionButton.setVisibility(View.VISIBLE);
                } else {
                    editDescriptionButton.setVisibility(View.GONE);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only swaps the views back; the edited text stays in the editor and the
                // shown description is unchanged.
                editableDescriptionArea.setVisibility(View.GONE);
                descriptionTextView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void populateReply(ChatMessage chat) {
        // Hands the message to reply to over to the chat fragment.
        chatFragment.populateReply(chat);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true for the two handled menu items and false for any other, so that an
        // unhandled click is not treated as consumed.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.item_change_pin:
                showLocationPickerDialog();
                break;
            case R.id.item_open_map:
                showPinnedPlaceOnMap();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    protected void showPinnedPlaceOnMap() {
        // Builds a Google Maps search URL from the URL-encoded name of the pinned location. It is
        // reached from the popup, which is only offered when a location is pinned. The ACTION_VIEW
        // intent lets the system choose an app to open it.
        String geoUri = "http://maps.google.com/maps?q=" + Uri.encode(this.event.getPinnedLocation().getName());
        Uri uri = Uri.parse(geoUri);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
    
    // EventCache listener
    @Override
    public void onEventCacheEventCreated(Event event) {
        // We do not care here
    }

    @Override
    public void onEventCacheEventUpdated(Event event) {
        // Identity comparison: an update for a different Event object is ignored, even one with
        // the same id.
        if (event == this.event) {
            // Some piece of this event has been updated
            refreshDisplayedData();
        }
    }

    @Override
    public void onCastCacheInitialLoadComplete() {
        // Ignored
    }

    private void refreshDisplayedData() {
        // Skips the work while detached, when the activity used by the pin helpers is missing, and
        // before the event is loaded; the cache listener calls it again later.
        if (!isAdded() || !event.isLoaded()) {
            return;
        }

        // Refresh sources
        String creatorId = event.getCreatorId();
        invitees = event.getInvitees();

        // RSVP status
        String currentUserId = AuthCredentialCache.getActiveUserId();
        // Finds the active user's own invitee entry by id. If none matches, currentUser stays null
        // and is passed as it is to getRsvpStatus.
        List<User> allUsers = event.getInvitees();
        User currentUser = null;
        for (User user : allUsers) {
            if (user.getId().equals(currentUserId)) {
                currentUser = user;
                break;
            }
        }
        Event.RSVP myRSVP = event.getRsvpStatus(currentUser);
        // The accept/decline row is shown here only for the INVITED status; hiding it is left to
        // the RSVP success callback.
        if (myRSVP == Event.RSVP.INVITED) {
            acceptDeclineButtons.setVisibility(View.VISIBLE);
        }

        // Pins
        ParsedLocation parsedLocation = event.getPinnedLocation();
        showPinnedLocation(parsedLocation);
        Calendar pinnedDate = event.getPinnedDate();
        showPinnedDate(pinnedDate);

        // Images
        ProfilePhotoHelper.load(EventApplication.getAppContext(), event.getCreator(), event.getRsvpStatus(event.getCreator()), leaderImage);
        // Fills the four slots in invitee order and skips the creator, who is shown by
        // leaderImage. i walks the list and imageIndex counts the filled slots. Example: invitees
        // [creator, A, B, C, D, E] fill the slots with A, B, C, D, and the loop stops when
        // imageIndex reaches 4, leaving E out.
        for (int i = 0, imageIndex = 0; i < invitees.size() && imageIndex < MAX_ATTENDEE_IMAGES; i++) {
            if (!invitees.get(i).getId().equals(creatorId)) {
                attendeeImages[imageIndex].setVisibility(View.VISIBLE);
                ProfilePhotoHelper.load(EventApplication.getAppContext(), invitees.get(i), event.getRsvpStatus(invitees.get(i)), attendeeImages[imageIndex]);
                imageIndex++;
            }
        }

        // Participant overflow
        if (invitees.size() > 5) {
            // The count subtracts the four shown invitees and one for the creator. In the example
            // above, 6 invitees exceed 5, which gives "+ 1" for E.
            inviteOverflowCount.setText("+ " + (invitees.size() - MAX_ATTENDEE_IMAGES - 1));
            inviteOverflowCount.setVisibility(View.VISIBLE);
        }

        // Description
        if (descriptionText != null) {
            // Pad with ideographic spaces on API levels 12 to 15
            String fixString = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                fixString = "\u3000";
            }
            descriptionText.setText(fixString + event.getDescription() + fixString);
            // Tapping the description opens the editor prefilled with the shown text, which on API
            // levels 12 to 15 includes the padding spaces.
            descriptionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editDescription();
                }
            });
        }
    }
}
