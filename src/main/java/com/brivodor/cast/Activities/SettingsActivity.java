/*
 * Hosts the app's preference screen, which is defined by the preferences XML resource and backed
 * by the shared preferences file named "AppPrefs". The action bar hides its logo, home icon and
 * title and shows a custom title view instead. That view uses a cached Open Sans Light typeface
 * and closes the screen when tapped. The options handler also closes the screen on the home item.
 */
package com.brivodor.cast.Activities;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.brivodor.cast.Helpers.TypefaceCache;
import com.brivodor.cast.R;

public class SettingsActivity extends PreferenceActivity {
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before addPreferencesFromResource so the preferences load from and save to this
        // named file rather than the default one.
        getPreferenceManager().setSharedPreferencesName("AppPrefs");

        final ActionBar actionBar = getActionBar();

        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.action_bar_title, null);

        TextView titleTextLink = (TextView) v.findViewById(R.id.action_bar_title_text);
        titleTextLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        actionBar.setCustomView(v);

        Typeface bodyFace = TypefaceCache.get(getApplicationContext(), "fonts/OpenSans-Light.ttf");

        // Looks up the same view as titleTextLink, by the same id.
        TextView titleText = (TextView) v.findViewById(R.id.action_bar_title_text);
        titleText.setTypeface(bodyFace);

        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected = false;
       if (item.getItemId() == android.R.id.home) {
            finish();
            itemSelected = true;
        } else {
           itemSelected = super.onOptionsItemSelected(item);
        }
        return itemSelected;
    }
}
