package com.brivodor.cast;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Takes a push started by GcmBroadcastReceiver and hands its data to the running
 * MessageBusService.
 */
public class GcmIntentService extends IntentService {
    private static final String TAG = "GcmIntentService";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        EventApplication app = (EventApplication) getApplication();
        app.setGcmService(this);

        Bundle extras = intent.getExtras();
        MessageBusService messageBusService = EventApplication.getMessageBusService();
        if (extras == null) {
            Log.w(TAG, "Push without data");
        } else if (messageBusService == null) {
            Log.w(TAG, "MessageBusService is not running, push dropped");
        } else {
            messageBusService.sendMessageToClientsOrPostNotification(extras);
        }
    }
}
