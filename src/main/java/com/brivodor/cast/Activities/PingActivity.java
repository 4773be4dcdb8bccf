/*
 * Shows a ping received from another user in a PingFragment, filled from the launching intent's
 * extras. The fragment gets the sender's name joined to the message, the activity verb phrase, and
 * the sender's id as the user a reply goes to. Each later intent delivered to the running activity
 * rebuilds the fragment from that intent's extras.
 */
package com.brivodor.cast.Activities;

import android.content.Intent;
import android.os.Bundle;

import com.brivodor.cast.Fragments.PingFragment;
import com.brivodor.cast.R;

public class PingActivity extends CastActivity {
    PingFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ping);
        setUpFrag(getIntent(), savedInstanceState);
    }

    private void setUpFrag(Intent intent, Bundle savedInstanceState) {
        Bundle b = intent.getExtras();

        if (savedInstanceState == null) {
            fragment = new PingFragment();
            // A new intent's fragment replaces the one shown.
            getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        } else {
            // After a restore the fragment manager has already re-added the fragment, so it is
            // looked up rather than created.
            fragment = (PingFragment) getFragmentManager().findFragmentById(R.id.container);
        }

        // The description is the fromUserName extra, a space, then the message extra.
        fragment.setPingDescriptionText(b.getString("fromUserName") + " " + b.getString("message"));
        fragment.setActivityVerbPhrase(b.getString("activityVerbPhrase"));
        fragment.setToUserId(b.getString("fromUser"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Passing null makes setUpFrag build and swap in a fresh fragment for the new intent
        // instead of reusing the current one.
        setUpFrag(intent, null);
    }

}
