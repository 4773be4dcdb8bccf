/*
 * Checks how the app starts. Starting the application starts the message bus service and points
 * the web helper at a local port, and the launcher intent goes through MainActivity. MainActivity
 * forwards to the login screen when no user is signed in and to the event list when one is. The
 * logged-out case also waits for a push registration id to be stored in MainActivity's
 * preferences.
 */
package com.brivodor.cast.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brivodor.cast.Activities.LoginActivity;
import com.brivodor.cast.Activities.MainActivity;
import com.brivodor.cast.Activities.ViewEventsActivity;
import com.brivodor.cast.AppHarness;
import com.brivodor.cast.MessageBusService;
import com.brivodor.cast.Helpers.WebServiceHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The application starts, then the launcher opens the login screen or the event list. */
public class LaunchTest extends AppHarness {
    /**
     * Builds the same intent the home screen sends when the app icon is tapped, so MainActivity's
     * routing runs as it would on a device.
     */
    private Activity tapIcon() {
        Intent tap = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return launch(MainActivity.class, tap);
    }

    @Test
    public void loggedOutOpensLoginAndStoresPushRegistration() {
        assertEquals("http://localhost:" + app.getResources().getInteger(com.brivodor.cast.R.integer.server_port) + "/", WebServiceHelper.getServerEndpoint());
        // The application's own startup must already have started the message bus service, before
        // any activity runs.
        assertEquals(MessageBusService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        Activity main = tapIcon();
        assertTrue(follow(main) instanceof LoginActivity);
        // MainActivity only routes: it finishes once it has forwarded.
        assertTrue(main.isFinishing());
        // Registration runs in the background, so this polls until a non-empty id is stored; the
        // empty-string default means nothing has been stored yet.
        await("registration id", () -> !app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .getString("registration_id", "").isEmpty());
    }

    @Test
    public void loggedInOpensEventList() {
        signIn("5550001111", "Ann", "Lee");
        assertTrue(follow(tapIcon()) instanceof ViewEventsActivity);
    }
}
