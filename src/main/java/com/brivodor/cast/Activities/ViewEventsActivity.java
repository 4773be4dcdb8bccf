package com.brivodor.cast.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.brivodor.cast.Fragments.ViewEventsFragment;
import com.brivodor.cast.R;

/**
 * The event list. Its menu adds events; settings and log out are handled by CastActivity.
 */
public class ViewEventsActivity extends CastActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new ViewEventsFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // The event actions of the shared menu do not apply to the list.
        menu.findItem(R.id.action_share_event).setVisible(false);
        menu.findItem(R.id.action_mute).setVisible(false);
        menu.findItem(R.id.action_unmute).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        if (item.getItemId() == R.id.action_add) {
            startActivity(new Intent(this, CreateEventActivity.class));
        } else {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }
}
