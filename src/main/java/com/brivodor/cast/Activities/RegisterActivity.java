package com.brivodor.cast.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.brivodor.cast.Fragments.RegisterFragment;
import com.brivodor.cast.Helpers.PhotoHelper;
import com.brivodor.cast.R;

import java.io.File;
import java.io.IOException;

/**
 * Hosts RegisterFragment and gets its selfie from the camera or the gallery.
 */
public class RegisterActivity extends FragmentActivity {
    private static final String TAG = "RegisterActivity";
    private static final int SELFIE_REQUEST = 1888;

    RegisterFragment fragment;

    // Where the camera writes the selfie, if the camera is chosen.
    private String selfiePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);

        if (savedInstanceState == null) {
            fragment = new RegisterFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        } else {
            fragment = (RegisterFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    /**
     * Opens a chooser with the gallery picker as the main choice and the camera as an extra one.
     */
    public void takeOrSelectSelfie(View v) {
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File imageFile = PhotoHelper.createImageFile();
            selfiePath = imageFile.getAbsolutePath();
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));

            Intent pickIntent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            Intent chooserIntent = Intent.createChooser(pickIntent, getString(R.string.takeOrSelectSelfie));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});

            startActivityForResult(chooserIntent, SELFIE_REQUEST);
        } catch (IOException e) {
            Log.e(TAG, "Could not create the selfie file", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELFIE_REQUEST && resultCode == RESULT_OK) {
            // A gallery pick returns its Uri in the data; a camera shot was written to selfiePath.
            Uri selfieUri;
            if (data != null && data.getData() != null) {
                selfieUri = data.getData();
            } else {
                selfieUri = Uri.fromFile(new File(selfiePath));
            }
            fragment.setSelfieUri(selfieUri);
        }
    }
}
