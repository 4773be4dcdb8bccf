package com.brivodor.cast.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.brivodor.cast.Helpers.AuthCredentialCache;

import java.io.IOException;

/**
 * Launcher. Makes sure a push registration id is stored, then opens the login screen or the event
 * list and closes itself.
 */
public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    private static final String SENDER_ID = "731048265914";
    private static final String PROPERTY_REG_ID = "registration_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // WebServiceHelper.registerDevice reads the id from this same file and key.
        final SharedPreferences prefs = getSharedPreferences(MainActivity.class.getSimpleName(), MODE_PRIVATE);
        if (prefs.getString(PROPERTY_REG_ID, "").isEmpty()) {
            final Context context = getApplicationContext();
            // register() blocks, so it runs off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String registrationId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
                        prefs.edit().putString(PROPERTY_REG_ID, registrationId).commit();
                    } catch (IOException e) {
                        Log.e(TAG, "Push registration failed", e);
                    }
                }
            }).start();
        }

        Intent intent;
        if (!AuthCredentialCache.isLoggedIn()) {
            intent = new Intent(this, LoginActivity.class);
        } else {
            intent = new Intent(this, ViewEventsActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
