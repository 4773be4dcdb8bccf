package com.brivodor.cast.Activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brivodor.cast.Fragments.ContactsFragment;
import com.brivodor.cast.R;

/**
 * Hosts ContactsFragment; the intent extras ("eventDescription" or "eventId") become its
 * arguments.
 */
public class ContactsActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);

        if (savedInstanceState == null) {
            ContactsFragment fragment = new ContactsFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }
}
