/*
 * Opens LoginActivity from a login link to the server endpoint and presses the login button under
 * two failure conditions. The first test signs in to store an API key and submits a link the
 * server refuses. It checks that the toast appears, the key is unchanged and no activity starts,
 * then repeats the click while the activity is recreated. The second test fakes a network that is
 * present but disconnected and checks that the airplane-mode toast is shown within the click
 * itself.
 */
package com.brivodor.cast.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;

import com.brivodor.cast.Activities.LoginActivity;
import com.brivodor.cast.AppHarness;
import com.brivodor.cast.Helpers.AuthCredentialCache;
import com.brivodor.cast.Helpers.WebServiceHelper;
import com.brivodor.cast.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login link with a wrong password: the 401 (unwrapped) toasts, keeps the stored key and opens no screen. */
public class LoginFragmentTest extends AppHarness {
    @Test
    public void wrongPasswordIsRefusedWithoutTouchingTheKey() {
        // Stores a key so that it can be compared after the refused login.
        signIn("5558481007", "Ed", "Gu");
        String key = AuthCredentialCache.getApiKey();
        Activity login = launch(LoginActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(WebServiceHelper.getServerEndpoint() + "a/wrong")));
        type(login, R.id.primaryLoginInfo, "5558481007");
        click(login, R.id.loginButton);
        await("toast", () -> "That link isn't valid, try logging in again".equals(toast()));
        assertEquals(key, AuthCredentialCache.getApiKey());
        assertNull(shadowOf(app).getNextStartedActivity());

        // A fresh activity built from the same link intent, so the second attempt starts from the
        // same state.
        ActivityController<LoginActivity> turned = Robolectric.buildActivity(LoginActivity.class, login.getIntent()).setup();
        type(turned.get(), R.id.primaryLoginInfo, "5558481007");
        // The click and the recreate run while this test holds the server object's lock, so any
        // server code that synchronizes on that object waits until the screen is rebuilt, and its
        // reply reaches the new instance.
        synchronized (server) {
            click(turned.get(), R.id.loginButton);
            turned.recreate();
        }
        await("reply to the turned screen", this::settled);
        assertEquals(key, AuthCredentialCache.getApiKey());
    }

    /** A network that is there but not connected: the main thread is told at once, without waiting. */
    @Test
    public void unconnectedNetworkAnswersAtOnce() {
        // The fake network is marked available, of type WIFI, with state DISCONNECTED.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        Activity login = launch(LoginActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(WebServiceHelper.getServerEndpoint() + "a/any")));
        type(login, R.id.primaryLoginInfo, "5558481009");
        long before = SystemClock.uptimeMillis();
        click(login, R.id.loginButton);
        // The toast is checked without await, so it must already be shown when click returns.
        assertEquals("Are you in airplane mode?", toast());
        assertTrue("main thread waited", SystemClock.uptimeMillis() - before < 250);
    }
}
