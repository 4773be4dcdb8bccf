/*
 * Drives the event chat on a ViewEventActivity through EventHarness: setUpEvent makes the event on
 * the server, say posts history before open() shows the screen, and push hands chat bundles
 * straight to the event's chat cache. The tests cover sending with a pending row that the server's
 * copy replaces, the empty-chat onboarding and SMS reply, a picked or camera photo sent as an
 * image message, a video message that plays and shares its link, and a new profile photo set from
 * one's own avatar. Photo flows answer the chooser with a small JPEG written to a file.
 */
package com.brivodor.cast.jobs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.brivodor.cast.Models.ChatMessage;
import com.brivodor.cast.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 and 13: the event's chat, and changing one's photo from it. */
public class ChatTest extends EventHarness {
    @Before
    public void mediaScanner() {
        // Installs RegisterTest.Media under MediaStore's authority before each test, so MediaStore
        // URIs used by the photo flows resolve under Robolectric.
        Robolectric.setupContentProvider(RegisterTest.Media.class, MediaStore.AUTHORITY);
    }

    private String rowText(int position) {
        // Builds a fresh row view from the adapter instead of reading the ListView's children, so
        // it works whether or not the list has been laid out.
        return ((TextView) row(position).findViewById(R.id.chatMessage)).getText().toString();
    }

    /**
     * Builds the bundle that processChatPushNotification reads. The sender is always the host,
     * named "Hal Host", the chat type is "chat", and the SMS flag is the string "true" or "false".
     * The call then idles the main looper so the list has updated before the caller asserts.
     */
    private void push(String messageId, String text, boolean sms) {
        Bundle push = new Bundle();
        push.putString("id", messageId);
        push.putString("eventId", id);
        push.putString("userId", host);
        push.putString("userName", "Hal Host");
        push.putString("message", text);
        push.putString("chatType", "chat");
        push.putString("sms", String.valueOf(sms));
        act.getEvent().getChatCache().processChatPushNotification(push);
        idle();
    }

    private void pickPhoto(int requestCode) throws Exception {
        // The photo button must have started a chooser for a result with the expected request
        // code: 1776 for a chat photo, 1777 for a profile photo. A 40x30 JPEG temp file is
        // returned as the picked image.
        IntentForResult chooser = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(requestCode, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        File jpeg = File.createTempFile("pick", ".jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        shadowOf(act).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
    }

    /** Load, send (pending, then the server's copy in its place), a live message. */
    @Test
    public void loadSendReceive() throws Exception {
        setUpEvent(false, "Dinner");
        say(host, "Hello all");
        open();
        // say ran before open, so the history load shows exactly that one message.
        assertEquals(1, chat().getCount());
        assertEquals("Hello all", rowText(0));
        type(act, R.id.chatMessageInput, "On my way");
        assertEquals(VISIBLE, shown(R.id.sendButton));
        act.findViewById(R.id.sendButton).performClick();
        // The sent text shows at once at position 1 marked pending; the await then waits for the
        // server's reply to clear the mark.
        assertEquals("On my way", rowText(1));
        assertTrue(((ChatMessage) chat().getItemAtPosition(1)).isPendingResponse());
        await("sent", () -> !((ChatMessage) chat().getItemAtPosition(1)).isPendingResponse());
        assertEquals(2, chat().getCount());
        StubServer.Message sent = server.events.get(id).messages.get(1);
        assertEquals("On my way", sent.message);
        // The row now carries the server's message id and the count is still 2, so the server's
        // copy replaced the pending row instead of being added beside it.
        assertEquals(sent.id, ((ChatMessage) chat().getItemAtPosition(1)).getId());
        assertEquals("", text(R.id.chatMessageInput));
        // A push with a new id appends a third row.
        push("live-" + id, "See you there", false);
        assertEquals(3, chat().getCount());
        assertEquals("See you there", rowText(2));
    }

    /** Onboarding while the chat is empty; an SMS message offers a reply to its sender. */
    @Test
    public void onboardingAndSmsReply() throws Exception {
        setUpEvent(false, "Dinner");
        open();
        assertEquals(VISIBLE, shown(R.id.chatOnboardingContainer));
        // The push makes the chat non-empty, which hides the onboarding; sms true makes the row
        // show the reply control.
        push("sms-" + id, "Running late", true);
        assertEquals(GONE, shown(R.id.chatOnboardingContainer));
        View reply = row(0).findViewById(R.id.smsReply);
        assertEquals(VISIBLE, reply.getVisibility());
        reply.performClick();
        // Reply prefills "@", the sender's name and a trailing space.
        assertEquals("@Hal Host ", text(R.id.chatMessageInput));
    }

    /** A picked photo is uploaded and sent as an image message shown as an image. */
    @Test
    public void photoToChat() throws Exception {
        setUpEvent(false, "Dinner");
        open();
        click(act, R.id.photoButton);
        pickPhoto(1776);
        await("image message", () -> chat().getCount() == 1);
        StubServer.Message sent = server.events.get(id).messages.get(0);
        assertEquals("chat-image", sent.type);
        // The image message's text must be a URL ending in "/<key>.png" for one of the stored
        // image keys; the key is also the assertion message if the check fails.
        assertTrue(sent.message, server.images.keySet().stream().anyMatch(p -> sent.message.endsWith("/" + p + ".png")));
        assertTrue(row(0).findViewById(R.id.chatImage) != null);

        click(act, R.id.photoButton);
        // The camera intent is the first of the chooser's initial intents; a JPEG is written to
        // its EXTRA_OUTPUT path, as a camera would write it.
        Intent camera = (Intent) shadowOf(act).getNextStartedActivityForResult().intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // The activity is recreated before the result comes back, as on turning the phone. The
        // result is then delivered to the new instance with null data, so the new screen must
        // still know where the camera wrote in order to send a second message.
        act = screen.recreate().get();
        idle();
        act.onActivityResult(1776, Activity.RESULT_OK, null);
        await("camera photo after turning", () -> server.events.get(id).messages.size() == 2);
    }

    /** Another user's video chat plays in a video row; tapping it shares its link. */
    @Test
    public void shareVideo() throws Exception {
        setUpEvent(false, "Dinner");
        // StubServer.Message's constructor is not public, so reflection builds one: id, sender id,
        // name, video URL, time, type "chat-partyvision", then an empty array and an empty object.
        Constructor<StubServer.Message> message = StubServer.Message.class.getDeclaredConstructor(String.class,
                String.class, String.class, String.class, String.class, String.class, JSONArray.class, JSONObject.class);
        message.setAccessible(true);
        server.events.get(id).messages.add(message.newInstance("pv-" + id, host, "Hal Host", "http://localhost/v.mp4",
                "2030-01-01T10:00:00.000Z", "chat-partyvision", new JSONArray(), new JSONObject()));
        open();
        View video = row(0).findViewById(R.id.chatVideo);
        assertTrue(video instanceof TextureView);
        video.performClick();
        await("share", () -> shadowOf(act).peekNextStartedActivity() != null);
        Intent share = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text must hold the server port from resources and the path /e/<event
        // id>/<message id>.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(
                "http://localhost:" + app.getResources().getInteger(R.integer.server_port) + "/e/" + id + "/pv-" + id));

        // A video that can't be loaded scrolls off; stop() on its idle player throws on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        // ASSERT makes any call that is invalid for the player's state fail the test, and loading
        // this URL throws IOException, so the player never gets prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/v.mp4"), new IOException("unreachable"));
        TextureView.SurfaceTextureListener row = ((TextureView) video).getSurfaceTextureListener();
        SurfaceTexture texture = new SurfaceTexture(0);
        // Making the surface available starts the row's playback attempt, and destroying it acts
        // as the row scrolling off; the test passes only if neither step makes an invalid call on
        // the unprepared player.
        row.onSurfaceTextureAvailable(texture, 10, 10);
        row.onSurfaceTextureDestroyed(texture);
    }

    /** Tapping one's own avatar and picking a photo makes it the account's profile photo. */
    @Test
    public void changeProfilePhoto() throws Exception {
        setUpEvent(false, "Dinner");
        say(me, "Hi");
        open();
        // The row is one's own message from say(me, ...), so tapping its avatar starts the picker
        // with request code 1777.
        row(0).findViewById(R.id.userImage).performClick();
        pickPhoto(1777);
        // The server account's profilePhotoId starts as "default"; once it changes, the uploaded
        // image must be stored under "profile/" plus that id.
        await("profile photo", () -> !server.accounts.get(me).profilePhotoId.equals("default"));
        assertTrue(server.images.containsKey("profile/" + server.accounts.get(me).profilePhotoId));
    }
}
