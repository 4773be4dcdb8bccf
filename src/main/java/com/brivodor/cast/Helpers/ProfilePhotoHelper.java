/*
 * Builds profile photo URLs with an overlay chosen by RSVP state, loads them into views or bitmaps
 * with Picasso, and uploads a new profile photo. Uploading is two chained requests. The bitmap
 * goes through WebServiceHelper.sendImage, and only on success is the returned id set as the
 * profile photo id. A failure of either step shows a toast through the application context.
 */
package com.brivodor.cast.Helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivodor.cast.EventApplication;
import com.brivodor.cast.Models.Event;
import com.brivodor.cast.Models.User;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import org.json.JSONObject;

public class ProfilePhotoHelper {

    public static String getUrl(User user, Event.RSVP attendeeState) {
        // Any state other than accepted or declined, including null, keeps the effect empty. That
        // leaves the plain small round profile transformation, followed by /profile/, the photo id
        // and .png.
        String effect = "";
        if (attendeeState == Event.RSVP.ACCEPTED) {
            effect = ".accepted_overlay";
        } else if (attendeeState == Event.RSVP.DECLINED) {
            effect = ".declined_overlay_grayscale";
        }
        // The image host is a setting (system property cloudinary.res).
        return System.getProperty("cloudinary.res", "http://res.cloudinary.com") + "/cast/image/upload/t_small_round_profile" + effect + "/profile/" + user.getProfilePhotoId() + ".png";
    }

    public static void load(Context context, User user, Event.RSVP attendeeState, ImageView image) {
        // Picasso's into loads asynchronously and sets the image when it arrives, and it has to be
        // called from the main thread.
        Picasso.with(context).load(getUrl(user, attendeeState)).into(image);
    }


    public static void setProfilePhoto(Bitmap scaledPhoto) {
        WebServiceHelper.sendImage(WebServiceHelper.PhotoUploadType.PROFILE_PHOTO, scaledPhoto, new Response.Listener<WebServiceHelper.ImageUploadResult>() {
            @Override
            public void onResponse(WebServiceHelper.ImageUploadResult result) {
                // This runs only after the upload succeeded, using the id the upload response
                // carried.
                WebServiceHelper.setProfilePhotoId(result.id, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Toast.makeText(EventApplication.getAppContext(), "Profile image changed!", Toast.LENGTH_SHORT).show();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(EventApplication.getAppContext(), "Failed to send image ", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, new Response.ErrorListener() { //image uploading failed
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(EventApplication.getAppContext(), "Failed to send image ", Toast.LENGTH_SHORT).show();
            }
        });

    }


    /**
     * A class to asynchronously load a profile photo bitmap.
     */
    public static class ImageFetchTask extends AsyncTask<User, Integer, Bitmap> {
        private static final String TAG = "ImageFetchTask";
        protected Context context;

        public ImageFetchTask(Context context) {
            this.context = context;
        }

        @Override
        protected Bitmap doInBackground(User... params) {
            Bitmap bitmap = null;
            // With no user, the task completes with a null bitmap instead of failing.
            if (params == null || params.length == 0 || params[0] == null) {
                Log.d(TAG, "No user provided to image fetch task");
            } else {
                User user = params[0];
                Log.d(TAG, "Fetching image for user " + user.getId());
                try{
                    // get() loads synchronously, which doInBackground allows because it runs off
                    // the main thread. The null state selects the photo without an overlay. An
                    // IOException is printed and also yields null.
                    bitmap = Picasso.with(context).load(ProfilePhotoHelper.getUrl(user, null)).get();
                    Log.d(TAG, "Fetched image");
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
            return bitmap;
        }
    }

}
