/*
 * Base for push tests, delivering a push as the platform would. It sends the GCM receive broadcast
 * as an ordered broadcast, then runs by hand the GcmIntentService that the receiver started. Tests
 * that need the running message bus call startBus first, so the application binds to a live
 * service. tray and posted read the shadowed notification manager, where notifications are keyed
 * by tag and the app's fixed NOTIFICATION_ID.
 */
package com.brivodor.cast.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.brivodor.cast.AppHarness;
import com.brivodor.cast.EventApplication;
import com.brivodor.cast.GcmIntentService;
import com.brivodor.cast.MessageBusService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.robolectric.Shadows.shadowOf;

/** Pushes delivered as Android does: running MessageBusService, GCM broadcast, GcmIntentService. */
public abstract class PushHost extends AppHarness {
    protected ShadowNotificationManager tray() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Waits until a notification with this tag exists, then returns it.
     */
    protected Notification posted(String tag) {
        await("notification " + tag, () -> tray().getNotification(tag, EventApplication.NOTIFICATION_ID) != null);
        return tray().getNotification(tag, EventApplication.NOTIFICATION_ID);
    }

    protected void startBus() {
        MessageBusService bus = Robolectric.buildService(MessageBusService.class).create().get();
        // Bind requests for MessageBusService get this instance's binder, so the application's
        // bind call connects to the service built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessageBusService.class), bus.onBind(null));
        app.bindMessageService();
        idle();
    }

    /**
     * Expects an even count of strings: alternating extra keys and values.
     */
    protected void push(String... data) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.brivodor.cast");
        for (int i = 0; i < data.length; i += 2) {
            push.putExtra(data[i], data[i + 1]);
        }
        // The broadcast is only delivered if the app holds this sender permission.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        // Clearing first makes the next started service the one this broadcast started.
        shadowOf(app).clearStartedServices();
        app.sendOrderedBroadcast(push, null);
        idle();
        // Creates the started service and runs its start command with id 1, since started services
        // are not run automatically in the test.
        Robolectric.buildService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    protected void chat(String eventId, String id, String message, String important) {
        push("type", "chat", "chatType", "chat", "eventId", eventId, "eventDescription", "Picnic", "userId", "u99",
                "userName", "Bo", "message", message, "muted", "false", "important", important, "id", id);
    }
}
