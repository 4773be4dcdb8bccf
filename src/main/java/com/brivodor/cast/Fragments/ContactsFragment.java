/*
 * Lets the user tick phone contacts, then either creates a new event and invites them, or invites
 * them to an existing event. Device contacts are read in the background and shown in a filterable
 * multi-choice list. Each tap adds or removes a Contact in the chosen list and updates the done
 * button's count. An eventDescription argument means create-then-invite; without it, eventId is
 * invited to. A non-cancelable progress dialog holds the screen until the web calls return, after
 * which the activity opens the new event or closes.
 */
package com.brivodor.cast.Fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivodor.cast.Activities.ViewEventActivity;
import com.brivodor.cast.Adapters.ContactsAdapter;
import com.brivodor.cast.EventApplication;
import com.brivodor.cast.Helpers.AuthCredentialCache;
import com.brivodor.cast.Helpers.ContactsLookupHelper;
import com.brivodor.cast.Helpers.WebServiceHelper;
import com.brivodor.cast.Models.Contact;
import com.brivodor.cast.Models.Event;
import com.brivodor.cast.Models.EventCache;
import com.brivodor.cast.Models.FullContact;
import com.brivodor.cast.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactsFragment extends Fragment implements AdapterView.OnItemClickListener {

    ListView mContactsList;
    Button mCreateEventButton;

    SearchView searchView;

    /**
     * The chosen contacts sent with the invite; addContact keeps duplicates out.
     */
    ArrayList<Contact> contacts;

    /**
     * Event to invite to: taken from the arguments, or replaced by the id of the event createEvent
     * has just made.
     */
    String id;

    /**
     * False until the background load has built the adapter. The search handlers check it because
     * adapter is null before then.
     */
    boolean isLoaded;

    /**
     * Number of ticked rows; it sets the done button's label and whether the button is enabled.
     */
    int checkedCount = 0;

    ContactsAdapter adapter;

    private ProgressDialog progress;
    LinearLayout contactsLoadingIndicator;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contacts_layout, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set up members
        contacts = new ArrayList<>();

        // Create and configure contacts list
        new AsyncTask<Void, Void, ArrayList<FullContact>>() {
            @Override
            protected ArrayList<FullContact> doInBackground(Void... voids) {
                // Reads the device contacts off the UI thread.
                return ContactsLookupHelper.getOrderedContactsList(getActivity());
            }

            @Override
            protected void onPostExecute(ArrayList<FullContact> contacts) {
                // Runs on the UI thread after onActivityCreated has returned, so the views used
                // here are assigned by then.
                adapter = new ContactsAdapter(getActivity(), R.layout.contacts_list_item, contacts);
                adapter.notifyDataSetChanged();
                mContactsList.setAdapter(adapter);
                isLoaded = true;
                // A query typed while loading was skipped by the search handlers, so it is applied
                // now.
                if (searchView.getQuery().length() > 0) {
                    adapter.getFilter().filter(searchView.getQuery());
                }
                mContactsList.setVisibility(View.VISIBLE);
                contactsLoadingIndicator.setVisibility(View.GONE);
            }
        }.execute();
        mContactsList = ((ListView) getActivity().findViewById(R.id.contactsList));
        mContactsList.setOnItemClickListener(this);
        mContactsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        contactsLoadingIndicator = (LinearLayout) getActivity().findViewById(R.id.contactsLoadingIndicator);

        // Set up create event button
        mCreateEventButton = (Button) getActivity().findViewById(R.id.contactsDoneButton);
        // A description means a new event is to be created; without one, eventId names an existing
        // event.
        final String description = getArguments().getString("eventDescription");
        id = getArguments().getString("eventId");

        searchView = (SearchView) getActivity().findViewById(R.id.searchField);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                if (isLoaded) {
                    adapter.getFilter().filter(s);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (isLoaded) {
                    adapter.getFilter().filter(s);
                }
                return true;
            }
        });

        mCreateEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progress = new ProgressDialog(getActivity());
                progress.setIndeterminate(true);
                if(description != null) {
                    progress.setTitle(getActivity().getResources().getString(R.string.create_event_string));
                }else{
                    progress.setTitle("Inviting contacts...");
                }
                // The dialog can't be dismissed by the user. Each reply path below cancels it,
                // directly or through inviteUsers.
                progress.setCancelable(false);
                progress.show();
                if(description != null) {
                    createEvent(description);
                }else{
                    inviteUsers(false);
                }
            }
        });
    }

    private void createEvent(String description) {
        String apikey = AuthCredentialCache.getApiKey();
        // Creates the event, reads its id from the "event" object of the reply, and invites the
        // chosen contacts to it.
        WebServiceHelper.createEvent(description, apikey, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Toast.makeText(EventApplication.getAppContext(), "Event created!", Toast.LENGTH_SHORT).show();
                try {
                    JSONObject eventObject = response.getJSONObject("event");
                    Event event = EventCache.fromJSON(eventObject);
                    id = event.getId();
                    inviteUsers(true);
                } catch (JSONException ex) {
                    // A reply without a parsable event closes the dialog and sends no invite; the
                    // activity stays open.
                    ex.printStackTrace();
                    if (progress != null) {
                        if (progress.isShowing()) {
                            progress.cancel();
                        }
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(EventApplication.getAppContext(), "Event not created! " +
                        volleyError.getMessage(), Toast.LENGTH_SHORT).show();
                if (progress != null) {
                    if (progress.isShowing()) {
                        progress.cancel();
                    }
                }
                progress = null;
                // On a failed create the activity closes; nothing is invited. A screen turned or
                // closed meanwhile has no activity left.
                if (getActivity() != null) { getActivity().finish(); }
            }
        });
    }

    /**
     * Invites every chosen contact to id. fromCreate decides what follows success: open the new
     * event, or close this screen.
     */
    private void inviteUsers(final boolean fromCreate){
        String apikey = AuthCredentialCache.getApiKey();
        WebServiceHelper.inviteToEvent(id, contacts, apikey, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(org.json.JSONObject jsonObject) {
                if (progress != null) {
                    if (progress.isShowing()) {
                        progress.cancel();
                    }
                }
                progress = null;
                // The invites are sent; a screen turned or closed meanwhile has no activity left.
                if (getActivity() == null) { return; }
                if(fromCreate){
                    // Passes the id under "eventid" together with the fromCreate flag.
                    Intent newIntent = new Intent(getActivity(), ViewEventActivity.class).putExtra("eventid", id);
                    newIntent.putExtra("fromCreate", fromCreate);
                    startActivity(newIntent);
                }else {
                    getActivity().finish();
                }
                // Each invited contact is marked as contacted in the device contacts, using its
                // content id parsed to a long.
                ContentResolver mResolver = getActivity().getContentResolver();
                for (Contact contact: contacts) {
                    String contentId = contact.getContentId();
                    ContactsContract.Contacts.markAsContacted(mResolver, Long.parseLong(contentId));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(EventApplication.getAppContext(), "Invites Failed! " +
                        volleyError.getMessage(), Toast.LENGTH_SHORT).show();
                if (progress != null) {
                    if (progress.isShowing()) {
                        progress.cancel();
                    }
                }
                progress = null;
                if (getActivity() != null) { getActivity().finish(); }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // The row's checked state is read before it is flipped: unchecked means add, checked means
        // remove. A fresh Contact is built from the row each time, so later matching is by name,
        // phone and email, not by object.
        ContactsAdapter cAdapter = (ContactsAdapter) adapter.getAdapter();
        CheckedTextView ctv = (CheckedTextView) view.findViewById(R.id.contactName);

        FullContact fullContact = cAdapter.getItem(position);
        Contact newContact = new Contact(fullContact.getDisplay(), fullContact.getEmail(), fullContact.getPhoneNumber(), fullContact.getId());

        if (!ctv.isChecked()) {
            addContact(newContact);
            checkedCount++;
        }else{
            removeContact(newContact);
            checkedCount--;

        }
        // Stores the flipped state for this row in the adapter; invalidating redraws the list from
        // it.
        cAdapter.setCheckedIndex(position, !ctv.isChecked());
        cAdapter.notifyDataSetInvalidated();

        // The label is done_text, plus the count in brackets while any rows are ticked: 3 ticked
        // appends " (3)". With none ticked the button is disabled.
        String newLabel = getString(R.string.done_text);
        if (checkedCount > 0) {
            newLabel += " (" + checkedCount + ")";
        }
        mCreateEventButton.setEnabled(checkedCount > 0);
        mCreateEventButton.setText(newLabel);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 replaces the whole selection with the contacts in the result and toasts
        // their count.
        if(requestCode == 0) {
            if(resultCode == Activity.RESULT_OK){
                contacts = (ArrayList<Contact>) data.getSerializableExtra("contacts");
                Toast.makeText(EventApplication.getAppContext(), contacts.size() + "", Toast.LENGTH_SHORT).show();
            }
        }
    }


    private void addContact(Contact c) {
        // A contact equal in name, phone and email to one already chosen is skipped, so each
        // appears once.
        for (Contact temp : contacts) {
            if (temp.getName().equals(c.getName()) && temp.getPhone().equals(c.getPhone()) && temp.getEmail().equals(c.getEmail()))
                return;
        }
        contacts.add(c);
    }

    private void removeContact(Contact r) {
        // Keeps the last entry that matches on name, phone and email and removes that one; with no
        // match the list is unchanged.
        Contact toRemove = null;
        for (Contact temp : contacts) {
            if (temp != null && temp.getName().equals(r.getName()) && temp.getPhone().equals(r.getPhone()) && temp.getEmail().equals(r.getEmail())){
                toRemove = temp;
            }
        }
        if(toRemove != null){
            contacts.remove(toRemove);
        }
    }

}
