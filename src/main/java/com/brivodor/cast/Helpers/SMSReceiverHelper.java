/*
 * Listens for incoming SMS for an activity and hands each message's sender and joined body to an
 * SMSReceiver callback. It can also give up after a timeout. One BroadcastReceiver and one Timer
 * are held as state. unregisterSmsReceiverIfRegistered is the only method that cancels the timer
 * and unregisters the receiver.
 */
package com.brivodor.cast.Helpers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.Timer;
import java.util.TimerTask;

public class SMSReceiverHelper {

    protected Activity activity;
    protected BroadcastReceiver broadcastReceiver;
    protected Timer timeoutTimer;

    public static interface SMSReceiver {
        public void onReceivedSms(String originatingNumber, String messageBody);
        public void onTimeoutExpired();
    }

    public SMSReceiverHelper(Activity activity) {
        this.activity = activity;
    }

    public void registerSmsReceiver(SMSReceiver receiver) {
        // Only the first registration takes effect. A later call with another SMSReceiver keeps
        // delivering to the first one.
        if (broadcastReceiver == null) {
            broadcastReceiver = createBroadcastReceiver(receiver);
            activity.registerReceiver(broadcastReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        }
    }

    public void registerSmsReceiver(final SMSReceiver receiver, long timeoutMs) {
        // An earlier timeout still pending is replaced by this one.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A TimerTask runs on the Timer's own thread, so the unregister and the callback
                // are moved to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The timer and receiver are cleared first, so onTimeoutExpired can
                        // register the helper again.
                        unregisterSmsReceiverIfRegistered();
                        receiver.onTimeoutExpired();
                    }
                });
            }
        }, timeoutMs);
        registerSmsReceiver(receiver);
    }

    public void unregisterSmsReceiverIfRegistered() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        if (broadcastReceiver != null) {
            activity.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    private BroadcastReceiver createBroadcastReceiver(final SMSReceiver receiver) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle myBundle = intent.getExtras();

                if (myBundle != null) {
                    // pdus holds one entry per part of the message, and the sender is read from
                    // the first part only.
                    Object [] pdus = (Object[]) myBundle.get("pdus");
                    SmsMessage msg = SmsMessage.createFromPdu((byte[])pdus[0]);
                    String origNumber = msg.getOriginatingAddress();
                    String msgBody = msg.getMessageBody();
                    // A long text comes as several parts, in order.
                    for (int i = 1; i < pdus.length; i++) {
                        msgBody += SmsMessage.createFromPdu((byte[])pdus[i]).getMessageBody();
                    }
                    receiver.onReceivedSms(origNumber, msgBody);
                }
            }
        };
    }
}
