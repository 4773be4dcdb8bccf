/*
 * Logs in through LoginActivity in three ways against the test server. A known phone makes the
 * server text a link, which arrives as an incoming SMS. The link from such a text, opened as a
 * browsable VIEW intent, resolves to LoginActivity. An empty, unknown or too-short number leads to
 * the register screen or a warning toast. assertLoggedIn is shared with RegisterTest.
 */
package com.brivodor.cast.jobs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.brivodor.cast.Activities.LoginActivity;
import com.brivodor.cast.Activities.MainActivity;
import com.brivodor.cast.Activities.RegisterActivity;
import com.brivodor.cast.AppHarness;
import com.brivodor.cast.Helpers.AuthCredentialCache;
import com.brivodor.cast.Helpers.WebServiceHelper;
import com.brivodor.cast.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 and 3: log in by a texted link, read from the SMS or opened from it; verifyAccount's branches. */
public class LoginTest extends AppHarness {
    /**
     * Waits until the cache holds a key, then checks three things: the server maps that key to the
     * expected user, the cached active user matches, and the given activity's next start is
     * MainActivity.
     */
    static void assertLoggedIn(String userId, Activity login) {
        await("api key", AuthCredentialCache::isLoggedIn);
        assertEquals(userId, server.apiKeys.get(AuthCredentialCache.getApiKey()));
        assertEquals(userId, AuthCredentialCache.getActiveUserId());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logInByPhone() {
        String id = server.addAccount("5558481001", "Ann", "Lee");
        Activity login = launch(LoginActivity.class, new Intent());
        type(login, R.id.primaryLoginInfo, "5558481001");
        click(login, R.id.loginButton);
        // Delivers the server's last text for this phone as an SMS; login finishes from the SMS
        // content without the link being opened.
        deliverSms("5550000000", lastText("5558481001"));
        assertLoggedIn(id, login);
    }

    @Test
    public void logInByLink() {
        String id = server.addAccount("5558481002", "Bo", "Kim");
        // Calls verifyAccount directly, with callbacks that do nothing, only to make the server
        // text a link; the test does not wait on either callback.
        WebServiceHelper.verifyAccount("5558481002", r -> { }, e -> { });
        String text = lastText("5558481002");
        // The link is taken as everything after the last space, so the text must end with the URL.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(text.substring(text.lastIndexOf(' ') + 1)))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest must route this browsable link to LoginActivity.
        assertEquals(LoginActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Activity login = launch(LoginActivity.class, view);
        type(login, R.id.primaryLoginInfo, "5558481002");
        click(login, R.id.loginButton);
        assertLoggedIn(id, login);
        // Logging in from the opened link must not send a second text; the one from verifyAccount
        // stays the only one.
        assertEquals(1, server.texts.stream().filter(t -> t.phone.equals("5558481002")).count());
    }

    @Test
    public void emptyOrUnknownNumberRegistersAndBadDigitsWarn() {
        Activity login = launch(LoginActivity.class, new Intent());
        // With the field empty, the register screen opens straight away and gets no phone extra.
        click(login, R.id.loginButton);
        Intent register = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertFalse(register.hasExtra("phone"));
        type(login, R.id.primaryLoginInfo, "5558481099");
        click(login, R.id.loginButton);
        // An unknown number needs a server round trip before the register screen starts, so this
        // waits; the typed phone is then handed over as an extra.
        await("register screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals("5558481099", shadowOf(login).getNextStartedActivity().getStringExtra("phone"));
        type(login, R.id.primaryLoginInfo, "12");
        click(login, R.id.loginButton);
        await("toast", () -> "Are you sure about those digits?".equals(toast()));
        // Two digits only raise the toast and start no activity.
        assertTrue(shadowOf(login).peekNextStartedActivity() == null);
    }
}
