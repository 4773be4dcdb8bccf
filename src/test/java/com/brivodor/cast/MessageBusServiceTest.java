/*
 * Checks how MessageBusService maps the push type string to a message type and how it routes a
 * push. With a client registered through the bound Messenger, the push goes to that client as a
 * Message. After the client unregisters, the same push becomes a notification in the tray. Each
 * send is followed by idle() before the result is checked.
 */
package com.brivodor.cast;

import android.app.Notification;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.brivodor.cast.jobs.PushHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.brivodor.cast.MessageBusService.*;
import static org.junit.Assert.assertEquals;

/** MessageBusService rules: push type names, forwarding to registered clients or else the tray. */
public class MessageBusServiceTest extends PushHost {
    /**
     * Alternating key, value pairs, stored as String extras.
     */
    private static Bundle data(String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) {
            b.putString(kv[i], kv[i + 1]);
        }
        return b;
    }

    @Test
    public void identifiesTypes() {
        // Parallel arrays: chat-partyvision shares the chat type, and a name that is not listed,
        // such as party, falls back to unknown.
        String[] names = {"chat", "chat-partyvision", "invite", "rsvp", "event-change", "ping", "pinChange", "reengagement", "party"};
        int[] types = {MESSAGE_TYPE_CHAT, MESSAGE_TYPE_CHAT, MESSAGE_TYPE_INVITE, MESSAGE_TYPE_RSVP, MESSAGE_TYPE_EVENT_CHANGE,
                MESSAGE_TYPE_PING, MESSAGE_TYPE_PIN_CHANGE, MESSAGE_TYPE_REENGAGEMENT, MESSAGE_TYPE_UNKNOWN};
        for (int i = 0; i < names.length; i++) {
            // A plain instance, not started as a service, is enough to identify types.
            assertEquals(names[i], types[i], new MessageBusService().identifyMessageType(data("type", names[i])));
        }
    }

    @Test
    public void forwardsToClientsElsePosts() throws Exception {
        MessageBusService bus = Robolectric.buildService(MessageBusService.class).create().get();
        Messenger service = new Messenger(bus.onBind(null));
        List<Message> got = new ArrayList<>();
        // Copies each message with Message.obtain(m), because the looper recycles the original
        // once the handler returns.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), m -> got.add(Message.obtain(m))));
        Message register = Message.obtain(null, REGISTER_CLIENT);
        // replyTo is what identifies the client, both when it registers and, below, when it
        // unregisters.
        register.replyTo = client;
        service.send(register);
        idle();
        Bundle push = data("type", "reengagement", "message", "Come back");
        bus.sendMessageToClientsOrPostNotification(push);
        idle();
        // The push arrives as one message whose what is the type and whose data carries the push
        // fields.
        assertEquals(1, got.size());
        assertEquals(MESSAGE_TYPE_REENGAGEMENT, got.get(0).what);
        assertEquals("Come back", got.get(0).getData().getString("message"));
        Message unregister = Message.obtain(null, UNREGISTER_CLIENT);
        unregister.replyTo = client;
        service.send(unregister);
        idle();
        bus.sendMessageToClientsOrPostNotification(push);
        assertEquals("Come back", posted("reengagement").extras.getString(Notification.EXTRA_TITLE));
        // The unregistered client receives nothing further.
        assertEquals(1, got.size());
    }
}
