/*
 * Registers a new account through RegisterActivity. The phone arrives as an extra, the names are
 * typed, and a selfie is picked through the camera-or-gallery chooser, answered with a generated
 * JPEG. The server then texts a confirmation that arrives as an SMS; the account ends up confirmed
 * with its names and profile image, and the user is logged in. A second test checks the validation
 * toasts: selfie first, then names.
 */
package com.brivodor.cast.jobs;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.TextView;

import com.brivodor.cast.Activities.RegisterActivity;
import com.brivodor.cast.AppHarness;
import com.brivodor.cast.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register with names and a selfie, confirm by the texted link, get logged in; validation toasts. */
public class RegisterTest extends AppHarness {
    /**
     * Opens the register screen with the given phone passed in and both names typed; public and
     * static so other tests can start from a filled form.
     */
    public static Activity openRegister(String phone) {
        Activity register = launch(RegisterActivity.class, new Intent().putExtra("phone", phone));
        type(register, R.id.firstName, "Cy");
        type(register, R.id.lastName, "Doe");
        return register;
    }

    /** The device's media provider, which scans the camera's file:// output as the chooser starts. */
    public static class Media extends ContentProvider {
        /**
         * Answers any call, whatever the method name, by returning the given path as a file URI
         * under EXTRA_STREAM.
         */
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        /**
         * All other operations do nothing: queries and types return null, and deletes and updates
         * report zero rows.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Taps the selfie, then answers the chooser with a small JPEG picked from the gallery. */
    public static void pickSelfie(Activity register) {
        // Must be registered before the tap, because the tap is when the provider is first used.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        click(register, R.id.selfieImage);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 64 by 48 bitmap compressed at quality 90 gives a small, valid JPEG for the app to
        // decode.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        // Each open of the picked URI gets a fresh stream over the same JPEG bytes.
        shadowOf(register.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        Intent chooser = shadowOf(register).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Returns the gallery URI as the chooser's result, as if image 1 had been picked.
        shadowOf(register).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void registerConfirmAndLogIn() {
        Activity register = openRegister("5558481003");
        assertEquals("5558481003", ((TextView) register.findViewById(R.id.primaryLoginInfo)).getText().toString());
        pickSelfie(register);
        click(register, R.id.registerButton);
        // The confirmation is delivered from a fixed sender number; the text itself is what
        // confirms the account.
        deliverSms("5550000000", lastText("5558481003"));
        // Confirmation is asynchronous, and the account is found by phone because the server
        // assigns its id.
        await("confirmed", () -> server.accounts.values().stream().anyMatch(a -> a.phones.contains("5558481003") && a.confirmed));
        StubServer.Account account = server.accounts.values().stream().filter(a -> a.phones.contains("5558481003")).findFirst().get();
        assertEquals("Cy Doe", account.givenName + " " + account.familyName);
        // The selfie must have been stored under profile/ plus the account's photo id.
        assertTrue(server.images.containsKey("profile/" + account.profilePhotoId));
        // Registration ends the same way as login: key cached and MainActivity started from the
        // register screen.
        LoginTest.assertLoggedIn(account.id, register);
    }

    @Test
    public void missingNameOrSelfieIsRefused() {
        Activity register = openRegister("5558481004");
        // With no selfie, the selfie check fails first even though both names are filled in.
        click(register, R.id.registerButton);
        assertEquals(register.getString(R.string.registerSelfieValidationFailed), toast());
        pickSelfie(register);
        // Clearing one name is enough to fail the info check once a selfie is present.
        type(register, R.id.lastName, "");
        click(register, R.id.registerButton);
        assertEquals(register.getString(R.string.registerInfoValidationFailed), toast());
    }
}
