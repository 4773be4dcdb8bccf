/*
 * Handles the interested and not-interested buttons on a ping notification. It reads the sender
 * id, the choice and the activity phrase from the intent extras, and sends that reply through
 * WebServiceHelper.sendPing. It then dismisses the notification using the same "ping:" plus sender
 * tag and shared id that the notification was posted under.
 */
package com.brivodor.cast;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivodor.cast.Helpers.WebServiceHelper;

import org.json.JSONObject;

public class PingBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "PingBroadcastReceiver";
	
    @Override
    public void onReceive(Context context, Intent intent) {
        // Get the ping response values from the intent
        Bundle extra = intent.getExtras();

        // The reply is sent asynchronously and its outcome is only logged. The notification below
        // is cancelled right away, without waiting for the result.
        WebServiceHelper.sendPing(extra.getString("fromUser"), extra.getBoolean("isInterested"), extra.getString("activityVerbPhrase"), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG, "ping sent");
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d(TAG, "ping failed");
			}
		});

        // dismiss notification
		// get the notification manager component
		NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// cancel the notification
		nMgr.cancel("ping:" + extra.getString("fromUser"), EventApplication.NOTIFICATION_ID);
    }
}
