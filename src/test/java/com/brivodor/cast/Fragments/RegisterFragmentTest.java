/*
 * Takes the registration screen opened by RegisterTest.openRegister through its error paths and
 * reads each outcome from the toast. One test breaks the photo upload by pointing the image upload
 * property at a local port where nothing answers, then restores it so the server's refusal shows.
 * It then registers a number the fake server already holds and feeds back the text that was sent
 * to it, which ends the activity. The other test hands RegisterFragment a selfie file that does
 * not exist.
 */
package com.brivodor.cast.Fragments;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.brivodor.cast.AppHarness;
import com.brivodor.cast.R;

import java.io.File;

import org.junit.Test;

import static com.brivodor.cast.jobs.RegisterTest.openRegister;
import static com.brivodor.cast.jobs.RegisterTest.pickSelfie;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Registration errors: an unreadable selfie, a failed photo upload and PUT api/account refused (422) toast; confirming a number already registered toasts and closes. */
public class RegisterFragmentTest extends AppHarness {
    @Test
    public void refusedDataAndAlreadyRegisteredNumber() {
        Activity register = openRegister("12");
        pickSelfie(register);
        // The property is saved here so that its earlier value can be put back after the failed
        // upload.
        String images = System.getProperty("cloudinary.api");
        System.setProperty("cloudinary.api", "http://localhost:1");
        click(register, R.id.registerButton);
        await("upload failed", () -> register.getString(R.string.tryAgain).equals(toast()));
        System.setProperty("cloudinary.api", images);
        click(register, R.id.registerButton);
        await("422 toast", () -> register.getString(R.string.badRegistrationData).equals(toast()));
        server.addAccount("5558481008", "Fay", "Ho");
        type(register, R.id.primaryLoginInfo, "5558481008");
        click(register, R.id.registerButton);
        // Delivers the last text sent to that number as an incoming SMS from 5550000000.
        deliverSms("5550000000", lastText("5558481008"));
        await("already registered", () -> register.getString(R.string.alreadyRegistered).equals(toast()));
        assertTrue(register.isFinishing());
    }

    @Test
    public void unreadableSelfieAsksToTryAgain() {
        Activity register = openRegister("13");
        RegisterFragment form = (RegisterFragment) ((FragmentActivity) register).getSupportFragmentManager().findFragmentById(R.id.container);
        form.setSelfieUri(Uri.fromFile(new File(register.getCacheDir(), "gone.jpg")));
        click(register, R.id.registerButton);
        // The toast is checked without await and the loading overlay is hidden again, so the
        // failure is reported within the click and leaves no spinner.
        assertEquals(register.getString(R.string.tryAgain), toast());
        assertEquals(View.GONE, register.findViewById(R.id.loadingOverlay).getVisibility());
    }
}
