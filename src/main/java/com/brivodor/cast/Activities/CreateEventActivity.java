package com.brivodor.cast.Activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brivodor.cast.Fragments.CreateEventFragment;
import com.brivodor.cast.R;

public class CreateEventActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_event);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new CreateEventFragment()).commit();
        }
    }
}
