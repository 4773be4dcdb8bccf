/*
 * Checks that the settings screen's first switch, stored in AppPrefs, takes the default sound off
 * reengagement notifications, and that tapping the action bar title closes the screen.
 */
package com.brivodor.cast.jobs;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brivodor.cast.Activities.SettingsActivity;
import com.brivodor.cast.EventApplication;
import com.brivodor.cast.MessageBusService;
import com.brivodor.cast.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The settings screen stores its switches in AppPrefs and notifications follow them. */
public class SettingsTest extends PushHost {
    private Notification reengage(String message) {
        Bundle data = new Bundle();
        data.putString("message", message);
        EventApplication.postNotification(app, MessageBusService.MESSAGE_TYPE_REENGAGEMENT, data);
        // Waiting for this message as the title keeps a call from returning the notification that
        // an earlier call left under "reengagement".
        await(message, () -> message.equals(posted("reengagement").extras.getString(Notification.EXTRA_TITLE)));
        return posted("reengagement");
    }

    @Test
    public void soundSwitchAndTitle() {
        SettingsActivity settings = launch(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        assertEquals(5, settings.getPreferenceScreen().getPreferenceCount());
        assertTrue((reengage("one").defaults & Notification.DEFAULT_SOUND) != 0);
        // Row 0 is the sound switch; its stored value defaults to true when absent, so reading
        // false proves the click saved it.
        settings.getListView().performItemClick(null, 0, 0);
        assertFalse(app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getBoolean("notificationsSoundPreference", true));
        assertEquals(0, reengage("two").defaults & Notification.DEFAULT_SOUND);
        settings.getActionBar().getCustomView().findViewById(R.id.action_bar_title_text).performClick();
        assertTrue(settings.isFinishing());
    }
}
