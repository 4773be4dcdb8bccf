package com.brivodor.cast.Activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brivodor.cast.Fragments.ViewInviteesFragment;
import com.brivodor.cast.R;

public class ViewInviteesActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);

        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("eventId", getIntent().getStringExtra("eventId"));
            ViewInviteesFragment fragment = new ViewInviteesFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }
}
