package com.brivodor.cast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brivodor.cast.Helpers.AuthCredentialCache;
import com.brivodor.cast.Helpers.RequestThrottler;
import com.brivodor.cast.Models.CastCache;
import com.brivodor.cast.Models.EventCache;
import com.brivodor.cast.Models.UserCache;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: the stand-in server on this machine, the app's static caches
 * emptied between tests (Android would start a new process), waiting for replies, SMS delivery.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected static StubServer server;
    protected EventApplication app;

    @Before
    public void startHost() {
        app = (EventApplication) RuntimeEnvironment.getApplication();
        int port = app.getResources().getInteger(R.integer.server_port);
        System.setProperty("cloudinary.api", "http://localhost:" + port);
        System.setProperty("cloudinary.res", "http://localhost:" + port);
        System.setProperty("places.api", "http://localhost:" + port + "/maps/api/place");
        if (server == null) {
            server = StubServer.start(port);
        }
    }

    @After
    public void endProcess() throws Exception {
        // Replies to this test's requests must not reach the next test's process.
        app.getRequestQueue().cancelAll(request -> true);
        app.getRequestQueue().stop();
        ((Map<?, ?>) get(EventCache.class, "eventCache")).clear();
        Object castCache = get(EventCache.class, "castCache");
        set(CastCache.class, castCache, "isLoaded", false);
        Field listeners = CastCache.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((Collection<?>) listeners.get(castCache)).clear();
        set(EventCache.class, null, "continuationToken", null);
        set(EventCache.class, null, "listThrottler", new RequestThrottler(5000));
        ((Map<?, ?>) get(UserCache.class, "userCache")).clear();
        set(MessageBusService.class, null, "isRunning", false);
        ((Collection<?>) get(MessageBusService.class, "messageClients")).clear();
        EventApplication.setChatListener(null);
        EventApplication.setEventListChatListener(null);
        EventApplication.setMessageBusService(null);
    }

    /** Whether the cache, or EventCache's own when null, still calls that listener. */
    protected static boolean listening(CastCache<?> cache, Object listener) throws Exception {
        Field listeners = CastCache.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        return ((Collection<?>) listeners.get(cache == null ? get(EventCache.class, "castCache") : cache)).contains(listener);
    }

    /** Whether every request sent has had its reply delivered. */
    protected boolean settled() {
        int[] pending = {0};
        app.getRequestQueue().cancelAll(request -> pending[0]++ < 0);
        return pending[0] == 0;
    }

    private static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** A confirmed account on the server, logged in on the device; returns its user id. */
    protected String signIn(String phone, String givenName, String familyName) {
        String userId = server.addAccount(phone, givenName, familyName);
        AuthCredentialCache.setApiKey(apiKey(userId));
        AuthCredentialCache.setActiveUserId(userId);
        return userId;
    }

    /** A fresh api key for that account, as the server's login would give. */
    protected static String apiKey(String userId) {
        String key = UUID.randomUUID().toString();
        server.apiKeys.put(key, userId);
        return key;
    }

    /** Runs the main thread until the condition holds (server replies arrive on other threads). */
    protected static void await(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the activity that the given one started last, as Android would. */
    protected static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            fail("no activity was started");
        }
        try {
            return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    /** The latest text the server sent to that number. */
    protected static String lastText(String phone) {
        await("a text to " + phone, () -> server.texts.stream().anyMatch(t -> t.phone.equals(phone)));
        String body = null;
        for (StubServer.Sms sms : server.texts) {
            if (sms.phone.equals(phone)) {
                body = sms.body;
            }
        }
        return body;
    }

    /** Delivers a text as the phone does: an SMS_RECEIVED broadcast carrying a GSM deliver PDU. */
    protected void deliverSms(String from, String body) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {deliverPdu(from, body)});
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        idle();
    }

    private static byte[] deliverPdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC address
        pdu.write(0x04); // SMS-DELIVER
        String digits = from.replaceAll("[^0-9]", "");
        pdu.write(digits.length());
        pdu.write(0x81);
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0x00); // protocol id
        pdu.write(0x00); // GSM 7-bit default alphabet (the ASCII letters, digits and :/.- used here)
        for (int b : new int[] {0x62, 0x21, 0x71, 0x31, 0x00, 0x00, 0x00}) {
            pdu.write(b); // service centre time stamp
        }
        pdu.write(body.length());
        int bits = 0;
        int buffer = 0;
        for (char c : body.toCharArray()) {
            buffer |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(buffer & 0xff);
                buffer >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            pdu.write(buffer & 0xff);
        }
        return pdu.toByteArray();
    }
}
