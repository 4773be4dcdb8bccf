/*
 * Covers two ways the stored API key is dropped. Logging out from the event list's menu clears the
 * key at once, opens LoginActivity, finishes the list and later makes the server forget the key. A
 * key the server does not know causes a 401 on the event list's call, which clears the key and
 * starts LoginActivity from the application.
 */
package com.brivodor.cast.jobs;

import android.app.Activity;
import android.content.Intent;

import com.brivodor.cast.Activities.LoginActivity;
import com.brivodor.cast.Activities.ViewEventsActivity;
import com.brivodor.cast.AppHarness;
import com.brivodor.cast.Helpers.AuthCredentialCache;
import com.brivodor.cast.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log out from the menu; any 401 on a wrapped call drops the key and opens the login screen. */
public class LogoutTest extends AppHarness {
    @Test
    public void logOutFromMenu() {
        signIn("5558481005", "Di", "Fox");
        String key = AuthCredentialCache.getApiKey();
        Activity events = launch(ViewEventsActivity.class, new Intent());
        assertTrue(shadowOf(events).clickMenuItem(R.id.action_logout));
        // The key is cleared locally before the server confirms anything; the server side is
        // checked last, by polling.
        assertNull(AuthCredentialCache.getApiKey());
        assertEquals(LoginActivity.class.getName(), shadowOf(events).getNextStartedActivity().getComponent().getClassName());
        assertTrue(events.isFinishing());
        await("server forgets the key", () -> !server.apiKeys.containsKey(key));
    }

    @Test
    public void unknownKeyDropsKeyAndOpensLogin() {
        AuthCredentialCache.setApiKey("stale-key");
        launch(ViewEventsActivity.class, new Intent());
        await("key dropped", () -> AuthCredentialCache.getApiKey() == null);
        // This start is read from the application's shadow, not the activity's, so the 401
        // handling starts the login screen through the application context.
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
