/*
 * Attaches an SMSReceiverHelper to a launched LoginActivity and registers a receiver that records
 * its callbacks. It checks that a delivered SMS reaches the receiver at once. It then checks that
 * a second registration with a timeout reports the timeout and ignores a message that arrives
 * afterwards.
 */
package com.brivodor.cast.Helpers;

import android.content.Intent;

import com.brivodor.cast.Activities.LoginActivity;
import com.brivodor.cast.AppHarness;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** SMSReceiverHelper: a registered receiver gets sender and body; the timeout reports and stops listening. */
public class SMSReceiverHelperTest extends AppHarness {
    @Test
    public void receivesThenTimesOutAndStopsListening() {
        List<String> got = new ArrayList<>();
        // Records each callback as a string, so both the order and the count can be asserted.
        SMSReceiverHelper.SMSReceiver receiver = new SMSReceiverHelper.SMSReceiver() {
            public void onReceivedSms(String from, String body) {
                got.add(from + "|" + body);
            }

            public void onTimeoutExpired() {
                got.add("timeout");
            }
        };
        SMSReceiverHelper helper = new SMSReceiverHelper(launch(LoginActivity.class, new Intent()));
        helper.registerSmsReceiver(receiver);
        deliverSms("5558481006", "Hello there");
        // Checked without await, so delivery reaches the receiver within deliverSms.
        assertEquals(List.of("5558481006|Hello there"), got);
        // Registers the same receiver again, this time with a timeout of 200.
        helper.registerSmsReceiver(receiver, 200);
        await("timeout", () -> got.size() == 2);
        // Sent after the timeout has fired; the count staying at 2 shows the receiver no longer
        // listens.
        deliverSms("5558481006", "Too late");
        assertEquals("timeout", got.get(1));
        assertEquals(2, got.size());
    }
}
