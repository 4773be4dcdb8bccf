/*
 * Static helper that turns app actions (events, invitations, RSVPs, pins, chat, account, location,
 * login and photos) into JSON requests against one configured server and hands them to the shared
 * queue in EventApplication. Most methods follow the same path: check connectivity, build a URL
 * from serverEndpoint, assemble a nested JSON body, attach a retry policy and enqueue. Results
 * come back only through the caller's Response listeners. serverEndpoint and unauthorizedListener
 * are shared static state, and serverEndpoint must be set before any request method builds its
 * URL. Photo upload is a two-step chain: first a signing request to the server, then an AsyncTask
 * that uploads to Cloudinary.
 */
package com.brivodor.cast.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cloudinary.Cloudinary;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;
import com.brivodor.cast.Activities.MainActivity;
import com.brivodor.cast.EventApplication;
import com.brivodor.cast.Models.Contact;
import com.brivodor.cast.Models.ParsedLocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceHelper {

    /**
     * Base URL with a trailing slash; every request path is appended directly to it, for example
     * "event/create".
     */
    private static String serverEndpoint;
    public static String getServerEndpoint() { return serverEndpoint; }
    public static void setServerEndpoint(String protocol, String host, int port) {
        serverEndpoint = protocol + "://" + host + (port != 0 ? ":" + port : "") + '/';
        Log.d(TAG, "Set server endpoint to '" + serverEndpoint + "'");
    }

    /**
     * Called on every HTTP 401 that reaches a failure handler passed through wrapFailureHandler;
     * null means 401s are only forwarded.
     */
    private static UnauthorizedListener unauthorizedListener;
    public static UnauthorizedListener getUnauthorizedListener() { return unauthorizedListener; }
    public static void setUnauthorizedListener(
            UnauthorizedListener unauthorizedListener) {
        WebServiceHelper.unauthorizedListener = unauthorizedListener;
    }
    /**
     * Decorates a caller's error listener so that a 401 first notifies unauthorizedListener and
     * then still reaches the caller. Errors with no network response, such as timeouts, skip the
     * 401 check. logIn, verifyAccount, registerNewAccount, confirmAccountRegistration,
     * getNoResponse and logOut pass their handler unwrapped, so a 401 from them never fires the
     * listener.
     */
    private static Response.ErrorListener wrapFailureHandler(final Response.ErrorListener failureResponseHandler) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null) {
                    if (error.networkResponse.statusCode == 401) {
                        if (unauthorizedListener != null) {
                            unauthorizedListener.onUnauthorizedRequest();
                        }
                    }
                }
                // Runs for every error, 401 or not, so the caller always learns of the failure
                // after the listener has been told.
                failureResponseHandler.onErrorResponse(error);
            }
        };
    }

    private static final String TAG = "WebServiceHelper";

    /**
     * Per-attempt socket timeout in milliseconds for every request built here.
     */
    private static int TIMEOUT = 10000;

    /**
     * Chooses the Cloudinary transformation and file prefix that sendImage asks the server to
     * sign.
     */
    public static enum PhotoUploadType { PROFILE_PHOTO, CHAT_PHOTO };
    /**
     * Implemented by whoever must react to an expired or rejected API key, and registered through
     * setUnauthorizedListener.
     */
    public static interface UnauthorizedListener {
        public void onUnauthorizedRequest();
    }

    // Polls the active network up to ten times, waiting longer after each unconnected try. The
    // main thread never waits: there the first answer stands.
    private static boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) EventApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int i = 0; i < 10; ++i) {
            connectivityManager.getActiveNetworkInfo();
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A null active network skips both the connected check and the sleep, so the loop
            // moves straight to the next try; ten null answers in a row return false without
            // waiting.
            if (networkInfo != null) {
                if (networkInfo.isConnectedOrConnecting()) {
                    return true;
                }
                // Off the main thread the waits add up to 250+500+...+2500 ms, about 13.75 s in
                // the worst case.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    return false;
                }
                SystemClock.sleep((i + 1) * 250);
            }
        }
        return false;
    }

    /**
     * Zero retries means one attempt with a 10 s timeout; the backoff multiplier only matters once
     * retries occur, so in practice this behaves like noRetryPolicy.
     */
    private static DefaultRetryPolicy retryPolicy =
            new DefaultRetryPolicy(TIMEOUT, 0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

    /**
     * One attempt with no backoff; used for signing, verification and registration calls.
     */
    private static DefaultRetryPolicy noRetryPolicy =
            new DefaultRetryPolicy(TIMEOUT, 0, 0.f);

    /**
     * Sends a PUT to "event/create" with body {event: {description, referenceDate}, apikey}. If
     * isConnected fails it returns at once, and neither handler is called.
     */
    public static void createEvent(String eventName, String apikey, Response.Listener<JSONObject> successResponseHandler, Response.ErrorListener failureResponseHandler) {
        if (!isConnected()) return;
        String URL = getServerEndpoint() + "event/create";
        Time now = new Time();
        now.setToNow();
        // format3339(false) writes the current local time as an RFC 3339 date-time that includes
        // the time of day and the zone offset.
        String referenceDate = now.format3339(false);
        JSONObject jsonEvent = new JSONObject();
        try {
            jsonEvent.put("description", eventName);
            jsonEvent.put("referenceDate", referenceDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("event", jsonEvent);
            dataObject.put("apikey", apikey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // JSONObject.put only throws for a null key or a non-finite number, so the caught branches
        // above are not reached with these string keys.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.PUT, URL, dataObject,
                successResponseHandler,
                wrapFailureHandler(failureResponseHandler));
        req.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 0,
                0.f));
        EventApplication.getInstance().addToRequestQueue(req);
    }

    /**
     * POSTs to "event/{id}/invite" a body of {contacts: [{fullName, emails[], phones[]}], apikey},
     * one entry per Contact in the order given. An empty list still sends an empty contacts array.
     */
    public static void inviteToEvent(String id, ArrayList<Contact> invitees, String apikey,
                                     Response.Listener<JSONObject> successResponseHandler,
                                     Response.ErrorListener failureResponseHandler) {

        if (!isConnected()) return;
        String URL = getServerEndpoint() + "event/" + id + "/invite";

        JSONArray array = new JSONArray();
        for(Contact contact : invitees) {
            JSONObject jsonContact = new JSONObject();
            try {
                jsonContact.put("fullName", contact.getName());
                JSONArray emailsArray = new JSONArray();
                JSONArray phonesArray = new JSONArray();
                for (String email : contact.getEmail()) {
                    emailsArray.put(email);
                }
                for (String phone : contact.getPhone()) {
                    phonesArray.put(phone);
                }
                jsonContact.put("emails", emailsArray);
                jsonContact.put("phones", phonesArray);
            } catch (JSONException e) {
            }
            // If a contact's fields throw mid-way, the partly filled object is still appended, so
            // the contacts array keeps one entry per invitee.
            array.put(jsonContact);
        }
        // Anonymous JSONObject subclass whose instance initializer fills the body; it reads array
        // and apikey from the enclosing method, which is legal because neither is reassigned.
        JSONObject jsonInvitees = new JSONObject() {{
            try {
                put("contacts", array);
                put("apikey", apikey);
            } catch (Exception e) { e.printStackTrace(); }
        }};

        JsonNoResponseObjectRequest req = new JsonNoResponseObjectRequest(Request.Method.POST, URL, jsonInvitees,
                successResponseHandler,
                wrapFailureHandler(failureResponseHandler));
        req.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 0,
                0.f));
        EventApplication.getInstance().addToRequestQueue(req);
    }

    /**
     * Fetches one event by id with a GET and authenticates with the key cached in
     * AuthCredentialCache, not a parameter.
     */
    public static void getEvent(String id, Response.Listener<JSONObject> successResponseHandler,
                                Response.ErrorListener failureResponseHandler) {
        if (!isConnected()) return;
        // With a null body, Volley's four-argument JsonObjectRequest constructor issues a GET.
        String URL = String.format(getServerEndpoint() + "event/" + id + "?apikey=%s", AuthCredentialCache.getApiKey());
        JsonObjectRequest req = new JsonObjectRequest(URL, null,
                successResponseHandler,
                wrapFailureHandler(failureResponseHandler));
        req.setRetryPolicy(retryPolicy);
        EventApplication.getInstance().addToRequestQueue(req);
    }

    /**
     * POSTs {event: {description, referenceDate}, apikey} to "event/{id}", refreshing
     * referenceDate to the current time as createEvent does.
     */
    public static void updateEvent(String id, String apikey, String description,
                Response.Listener<JSONObject> successResponseHandler,
                Response.ErrorListener failureResponseHandler) {
        if (!isConnected()) return;
        String URL = String.format(getServerEndpoint() + "event/" + id);
        Time now = new Time();
        now.setToNow();
        String referenceDate = now.format3339(false);
        Toast.makeText(EventApplication.getInstance(), referenceDate, Toast.LENGTH_SHORT);
        JSONObject eventParams = new JSONObject();
        try {
            eventParams.put("description", description);
            eventParams.put("referenceDate", referenceDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject params = new JSONObject();
        try {
            params.put("event", eventParams);
            params.put("apikey", apikey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, URL, params,
                successResponseHandler,
                wrapFailureHandler(failureResponseHandler));
        req.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 0,
                0.f));
        EventApplication.getInstance().addToRequestQueue(req);
    }

    /**
     * Lists events with the caller's API key; unlike most methods here it runs no connectivity
     * check, so the request is queued even offline and any failure arrives through the error
     * handler.
     */
    public static void getEvents(String apikey, Response.Listener<JSONObject> successResponseHandler,
                                 Response.ErrorListener failureResponseHandler) {
        String URL = String.format(getServerEndpoint() + "events?apikey=%s", apikey);
        JsonObjectRequest req = new JsonObjectRequest(URL, null,
                successResponseHandler,
                wrapFailureHandler(failureResponseHandler));
        req.setRetryPolicy(retryPolicy);
        EventApplication.getInstance().addToRequestQueue(req);
    }


    /**
     * Paged variant of getEvents that uses the cached API key and adds optional query parameters.
     */
    public static void getEventsPage(int maxResults, String continuationToken, Response.Listener<JSONObject> successResponseHandler,
                                 Response.ErrorListener failureResponseHandler) {

        if (!isConnected()) return;
        String URL = String.format(getServerEndpoint() + "events?apikey=%s", AuthCredentialCache.getApiKey());
        // -1 means no limit is sent. For example maxResults 20 with a null token gives
        // "events?apikey=K&maxResults=20", and passing back the continuationToken from a response
        // gets the next page.
        if (maxResults != -1) {
            URL += "&maxResults=" + maxResults;
        }
        if (continuationToken != null) {
            URL += "&continuationToken=" + continuationToken;
        }
        JsonObjectRequest req = new JsonObjectRequest(URL, null,
                successResponseHandler,
                wrapFailureHandler(failureResponseHandler));
        req.setRetryPolicy(retryPolicy);
        EventApplication.getInstance().addToRequestQueue(req);
    }

    /**
     * GETs the account behind the given API key from "account".
     */
    public static void getUser(String apikey, Response.Listener<JSONObject> successResponseHandler,
                               Response.ErrorListener failureResponseHandler) {
        if (!isConnected()) return;
        String URL = String.format(getServerEndpoint() + "account?apikey=%s", apikey);
        JsonObjectRequest req = new JsonObjectRequest(URL, null,
                successResponseHandler,
                wrapFailureHandler(failureResponseHandler));
        req.setRetryPolicy(retryPolicy);
        EventApplication.getInstance().addToRequestQueue(req);
    }

    /**
     * PUTs {apikey, message} to "event/{eventId}/chat/message".
     */
    public static void sendChat(String apikey, String eventId, String message,
                                Response.Listener<JSONObject> successResponseHandler,
                                Response.ErrorListener failureResponseHandler) {
        if (!isConnected()) return;
        String URL = getServerEndpoint() + "event/" + eventId + "/chat/message";
        JSONObject params = new JSONObject();
        try {
            params.put("apikey", apikey);
            params.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.PUT, URL, params,
                successResponseHandler,
                wrapFailureHandler(failureResponseHandler));
        req.setRetryPolicy(retryPolicy);
        EventApplication.getInstance().addToRequestQueue(req);
    }

    /**
     * Second step of sendImage: on a background thread it compresses the bitmap, uploads it to
     * Cloudinary with the parameters the server signed, and reports the outcome on the main
     * thread. json is the server's signing response and must hold public_id, transformation,
     * api_key, timestamp, signature and id.
     */
    private static class ImageUploadTask extends AsyncTask<Bitmap, Integer, ImageUploadResult> {
        protected JSONObject json;
        protected Response.Listener<ImageUploadResult> successResponseHandler;
        protected Response.ErrorListener failureResponseHandler;
        public ImageUploadTask(JSONObject jsonObject,
                               Response.Listener<ImageUploadResult> successResponseHandler,
                               Response.ErrorListener failureReponseHandler) {
            json = jsonObject;
            this.successResponseHandler = successResponseHandler;
            this.failureResponseHandler = failureReponseHandler;
        }
        /**
         * Only params[0] is used, and at least one bitmap must be passed to execute. It returns
         * null if any signing field is missing or the upload throws, and onPostExecute turns null
         * into a failure.
         */
        @Override
        protected ImageUploadResult doInBackground(Bitmap... params) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // JPEG quality 25 of 100 trades image quality for a much smaller upload body.
            params[0].compress(Bitmap.CompressFormat.JPEG, 25, outputStream);
            byte[] byteArray = outputStream.toByteArray();
            Map config = new HashMap();
            config.put("cloud_name", "YOUR_CLOUD_NAME");
            Cloudinary cloudinary = new Cloudinary(config);
            Map upload_params = new HashMap();
            try {
                // These keys must match the values the server signed; a change to any of them
                // would make the signature fail to verify at Cloudinary.
                upload_params.put("public_id", json.getString("public_id"));
                upload_params.put("transformation", json.getString("transformation"));
                upload_params.put("api_key", json.getString("api_key"));
                upload_params.put("timestamp", json.getInt("timestamp"));
                upload_params.put("signature", json.getString("signature"));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            ByteArrayInputStream imageStream = new ByteArrayInputStream(byteArray);
            ImageUploadResult result = null;
            try {
                cloudinary.uploader().upload(imageStream, upload_params);
                // The id comes from the signing response rather than from the upload result, and
                // the URL is built locally from public_id with ".png" appended.
                result = new ImageUploadResult(json.getString("id"), cloudinary.url().generate(json.getString("public_id")) + ".png");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Runs on the main thread after doInBackground; a null result leads to the failure handler
         * being called with a null VolleyError, so that handler has to accept null.
         */
        @Override
        protected void onPostExecute(ImageUploadResult result) {
            if (result != null) {
                Log.d(TAG, "Uploaded photo to " + result.url);
                successResponseHandler.onResponse(result);
            } else {
                failureResponseHandler.onErrorResponse(null);
            }
        }
    }

    /**
     * Asks the server at "api/photo/sign" to sign an upload, then passes the signed parameters to
     * an ImageUploadTask that uploads image. success receives the uploaded photo's id and URL, and
     * failure may be called with null, either when the JSON cannot be built, when the task fails
     * to start, or when the upload fails.
     */
    public static void sendImage(PhotoUploadType type, final Bitmap image,
                                 final Response.Listener<ImageUploadResult> successResponseHandler,
                                 final Response.ErrorListener failureResponseHandler) {
        if (!isConnected()) return;
        String URL = getServerEndpoint() + "api/photo/sign";
        JSONObject params = new JSONObject();
        try {
            // The API key goes in only when a user is logged in; otherwise the signing request
            // carries just the transformation and prefix.
            if (AuthCredentialCache.isLoggedIn()) {
                params.put("apikey", AuthCredentialCache.getApiKey());
            }
            // Any type other than CHAT_PHOTO, which today means PROFILE_PHOTO, gets the profile
            // transformation and prefix.
            if (type == PhotoUploadType.CHAT_PHOTO) {
                params.put("transformation", "t_camera_photo");
                params.put("prefix", "chat");
            } else {
                params.put("transformation", "t_profile_photo");
                params.put("prefix", "profile");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            failureResponseHandler.onErrorResponse(null);
            return;
        }
        // Volley delivers this listener on the main thread, which is where AsyncTask.execute has
        // to be called.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, URL, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.d(TAG, "Cloudinary signature: " + jsonObject);
                        try {
                            // execute throws if the same task instance is started twice; a new
                            // task is created for each response, and any exception is reported as
                            // a null failure.
                            new ImageUploadTask(jsonObject, successResponseHandler,
                                    failureResponseHandler).execute(image);
                        } catch (Exception e) {
                            e.printStackTrace();
                            failureResponseHandler.onErrorResponse(null);
                            return;
                        }
                    }
                },
                wrapFailureHandler(failureResponseHandler));
        req.setRetryPolicy(noRetryPolicy);
        EventApplication.getInstance().addToRequestQueue(req);
    }

    /**
     * POSTs {account: {profilePhotoId}, apikey} to "api/account", typically with an id obtained
     * from ImageUploadResult.
     */
    public static void setProfilePhotoId(String profilePhotoId, Response.Listener<JSONObject> successResponseHandler,
                                    Response.ErrorListener failureResponseHandler) {
        if (!isConnected()) return;
        String URL = getServerEndpoint() + "api/account";
        JSONObject params = new JSONObject();
        JSONObject container = new JSONObject();
        try {
            params.put("profilePhotoId", profilePhotoId);
            container.put("account", params);
            container.put("apikey", AuthCredentialCache.getApiKey());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonNoResponseObjectRequest req = new JsonNoResponseObjectRequest(Request.Method.POST, URL, container,
                successResponseHandler,
                wrapFailureHandler(failureResponseHandler));
        req.setRetryPolicy(retryPolicy);
        EventApplication.getInstance().addToRequestQueue(req);
    }

    /**
     * GETs the chat history of one event, authenticated with the cached API key.
     */
    public static void getChatMessages(String eventId, Response.Listener<JSONObject> successResponseHandler,
                                 Response.ErrorListener failureResponseHandler) {
        if (!isConnected()) return;
        String URL = String.format(getServerEndpoint() + "event/%s/chat/messages?apikey=%s", eventId,
                AuthCredentialCache.getApiKey());
        JsonObjectRequest req = new JsonObjectRequest(URL, null,
                successResponseHandler,
                wrapFailureHandler(failureResponseHandler));
        req.setRetryPolicy(retryPolicy);
        EventApplication.getInstance().addToRequestQueue(req);
    }

    /**
     * Converts a LocationInfo into {lat, lon, accuracy, lastUpdatedAt}; used by registerDevice and
     * updateLocation.
     */
    protected static JSONObject getLocationObject(LocationInfo loc) throws JSONException {
        JSONObject location = new JSONObject();
        location.put("lat", loc.lastLat);
        location.put("lon", loc.lastLong);
        location.put("accuracy", loc.lastAccuracy);
        // lastLocationUpdateTimestamp is taken as epoch milliseconds, which is what the Date
        // constructor expects.
        Date date = new Date(loc.lastLocationUpdateTimestamp);
        SimpleDateFormat df = new SimpleDateFormat(DateBeautifier.STANDARD_FORMAT);
        // Formatting in UTC makes lastUpdatedAt the same whatever the device's time zone is.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        location.put("lastUpdatedAt", df.format(date));
        return location;
    }

    /**
     * Registers the device's push registration id, time zone and current location on the account
     * with a POST to "api/account".
     */
    public static void registerDevice(Context context, String apikey,
                                      Response.Listener<JSONObject> successResponseHandler,
                                      Response.ErrorListener failureResponseHandler) {
        if (!isConnected()) return;
        String URL = getServerEndpoint() + "api/account";
        SharedPreferences prefs = context.getSharedPreferences(
                MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        // The id is read from the SharedPreferences file named after MainActivity; the "" default
        // marks it as missing.
        String registrationId = prefs.getString("registration_id", "");
        // With no stored id nothing is sent and neither handler is called; only an error is
        // logged.
        if (registrationId.length() > 0) {
            JSONArray androidDevicesArray = new JSONArray();
            androidDevicesArray.put(registrationId);
            JSONObject params = new JSONObject();
            JSONObject container = new JSONObject();
            try {
                params.put("androidDevices", androidDevicesArray);
                // Sends the zone ID, for example "Europe/Paris", rather than an offset, so the
                // server can apply daylight-saving rules.
                params.put("timeZone", TimeZone.getDefault().getID());

                // Location
                params.put("location", getLocationObject(new LocationInfo(context)));

                container.put("account", params);
                container.put("apikey", apikey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonNoResponseObjectRequest req = new JsonNoResponseObjectRequest(Request.Method.POST, URL, container,
                    successResponseHandler,
                    wrapFailureHandler(failureResponseHandler));
            req.setRetryPolicy(retryPolicy);
            EventApplication.getInstance().addToRequestQueue(req);
        } else {
            Log.e(TAG, "No GCM registration found");
        }
    }

    /**
     * POSTs {account: {location}, apikey} to "api/account" with the given fix.
     */
    public static void updateLocation(Context context, LocationInfo loc, String apikey,
                                 Response.Listener<JSONObject> successResponseHandler,
                                 Response.ErrorListener failureResponseHandler) {
        if (!isConnected()) return;
        String URL = getServerEndpoint() + "api/account";
        context.getSharedPreferences(
                MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        JSONObject params = new JSONObject();
        JSONObject container = new JSONObject();
        try {
            params.put("location", getLocationObject(loc));
            container.put("account", params);
            container.put("apikey", apikey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonNoResponseObjectRequest req = new JsonNoResponseObjectRequest(Request.Method.POST, URL, container,
                successResponseHandler,
                wrapFailureHandler(failureResponseHandler));
        req.setRetryPolicy(retryPolicy);
        EventApplication.getInstance().addToRequestQueue(req);
    }

    /**
     * POSTs {rsvp, mute, apikey} to "event/{id}/rsvp" without a connectivity check.
     */
    public static void rsvpToEvent(String id, boolean attending, boolean mute, Response.Listener<JSONObject> successResponseHandler,
                                   Response.ErrorListener failureResponseHandler) {
        String URL = getServerEndpoint() + "event/" + id + "/rsvp";
        JSONObject jsonRSVP = new JSONObject();
        try {
            // The boolean maps to the server's strings: true gives "accepted" and false gives
            // "declined".
            jsonRSVP.put("rsvp", attending ? "accepted" : "declined");
            jsonRSVP.put("mute", mute);
            jsonRSVP.put("apikey", AuthCredentialCache.getApiKey());
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonNoResponseObjectRequest req = new JsonNoResponseObjectRequest(Request.Method.POST, URL, jsonRSVP,
                successResponseHandler,
                wrapFailureHandler(failureResponseHandler));
        req.setRetryPolicy(retryPolicy);
        EventApplication.getInstance().addToRequestQueue(req);
    }

    /**
     * POSTs the chosen time to "event/{eventId}/pin/time", formatted by
     * DateBeautifier.formatForJson, with the given API key.
     */
    public static void pinDate(final String eventId, final Calendar date, final String apiKey, Response.Listener<JSONObject> successResponseHandler,
                               Response.ErrorListener failureResponseHandler) {
        String URL = getServerEndpoint() + "event/" + eventId + "/pin/time";
        // The instance initializer reads date and apiKey, which are declared final so the
        // anonymous subclass may capture them.
        JSONObject params = new JSONObject() {{
            try {
                put("time", DateBeautifier.formatForJson(date));
                put("apikey", apiKey);
            } catch (Exception e) { e.printStackTrace(); }
        }};

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, URL, params,
                successResponseHandler,
                wrapFailureHandler(failureResponseHandler));
        req.setRetryPolicy(retryPolicy);
        EventApplication.getInstance().addToRequestQueue(req);

    }

    /**
     * Pins a structured location, serialized by ParsedLocation.formatForJson, to
     * "event/{eventId}/pin/location".
     */
    public static void pinLocation(String eventId, ParsedLocation location, Response.Listener<JSONObject> successResponseHandler,
                                   Response.ErrorListener failureResponseHandler) {
        String URL = getServerEndpoint() + "event/" + eventId + "/pin/location";
        JSONObject params = new JSONObject();
        try {
            params.put("location", location.formatForJson());
            params.put("apikey", AuthCredentialCache.getApiKey());
        } catch (Exception e) { e.printStackTrace(); }
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, URL, params,
                successResponseHandler,
                wrapFailureHandler(failureResponseHandler));
        req.setRetryPolicy(retryPolicy);
        EventApplication.getInstance().addToRequestQueue(req);
    }

    /**
     * Overload that pins a free-text location string to the same endpoint as the ParsedLocation
     * version.
     */
    public static void pinLocation(String eventId, String location, Response.Listener<JSONObject> successResponseHandler,
                                   Response.ErrorListener failureResponseHandler) {
        String URL = getServerEndpoint() + "event/" + eventId + "/pin/location";
        JSONObject params = new JSONObject() {{
            try {
                put("location", location);
                put("apikey", AuthCredentialCache.getApiKey());
            } catch (Exception e) { e.printStackTrace(); }
        }};
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, URL, params,
                successResponseHandler,
                wrapFailureHandler(failureResponseHandler));
        req.setRetryPolicy(retryPolicy);
        EventApplication.getInstance().addToRequestQueue(req);
    }

    /**
     * POSTs {username, password} to "login". It returns false only when offline, with no callback;
     * true means the request was queued, not that login succeeded.
     */
    public static boolean logIn(String emailAddressOrPhoneNumber, String password,
                             Response.Listener<JSONObject> successResponseHandler,
                             Response.ErrorListener failureResponseHandler) {
        // Unlike the void methods, this lets the caller tell "offline, nothing sent" apart from
        // "waiting for a callback".
        if (!isConnected()) return false;
        String URL = getServerEndpoint() + "login";
        JSONObject params = new JSONObject();
        try {
            params.put("username", emailAddressOrPhoneNumber);
            params.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, URL, params,
                successResponseHandler,
                failureResponseHandler);
        req.setRetryPolicy(retryPolicy);
        EventApplication.getInstance().addToRequestQueue(req);
        return true;
    }

    /**
     * POSTs {phone} to "api/account/verify" without an API key, so it can be used before login.
     */
    public static void verifyAccount(String phone, Response.Listener<JSONObject> successResponseHandler,
                                     Response.ErrorListener failureResponseHandler) {
        if (!isConnected()) return;
        String URL = getServerEndpoint() + "api/account/verify";
        JSONObject params = new JSONObject();
        try {
            params.put("phone", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonNoResponseObjectRequest req = new JsonNoResponseObjectRequest(Request.Method.POST, URL, params,
                successResponseHandler,
                failureResponseHandler);
        req.setRetryPolicy(noRetryPolicy);
        EventApplication.getInstance().addToRequestQueue(req);
    }

    /**
     * PUTs {account: {phones: [phone], givenName, familyName, profilePhotoId}} to "api/account"
     * without an API key; the success response carries whatever the server returns for the new
     * account.
     */
    public static void registerNewAccount(String phone, String givenName, String familyName,
                                          String profilePhotoId,
                                          Response.Listener<JSONObject> successResponseHandler,
                                          Response.ErrorListener failureResponseHandler) {
        if (!isConnected()) return;
        String URL = getServerEndpoint() + "api/account";
        JSONObject params = new JSONObject();
        JSONObject container = new JSONObject();
        try {
            // JSONArray.put returns the array itself, so this line builds a one-element list in a
            // single expression.
            params.put("phones", new JSONArray().put(phone));
            params.put("givenName", givenName);
            params.put("familyName", familyName);
            params.put("profilePhotoId", profilePhotoId);
            container.put("account", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.PUT, URL, container,
                successResponseHandler,
                failureResponseHandler);
        req.setRetryPolicy(noRetryPolicy);
        EventApplication.getInstance().addToRequestQueue(req);
    }

    /**
     * GETs the full URL held in authUri, ignoring serverEndpoint, and sends an empty JSON object
     * as the body.
     */
    public static void confirmAccountRegistration(Uri authUri,
                                             Response.Listener<JSONObject> successResponseHandler,
                                             Response.ErrorListener failureResponseHandler) {
        if (!isConnected()) return;
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
                authUri.toString(), new JSONObject(),
                successResponseHandler,
                failureResponseHandler);
        req.setRetryPolicy(noRetryPolicy);
        EventApplication.getInstance().addToRequestQueue(req);
    }

    /**
     * GETs an arbitrary absolute url with an empty JSON body; the result comes only through the
     * caller's handlers.
     */
    public static void getNoResponse(String url, Response.Listener<JSONObject> successResponseHandler,
                                     Response.ErrorListener failureResponseHandler) {
        if (!isConnected()) return;
        JsonNoResponseObjectRequest req = new JsonNoResponseObjectRequest(Request.Method.GET,
                url,
                new JSONObject(),
                successResponseHandler,
                failureResponseHandler);
        req.setRetryPolicy(retryPolicy);
        EventApplication.getInstance().addToRequestQueue(req);
    }

    /**
     * GETs "logout" with the given key and no connectivity check; a 401 here is not routed to
     * unauthorizedListener.
     */
    public static void logOut(String apiKey,
                              Response.Listener<JSONObject> successResponseHandler,
                              Response.ErrorListener failureResponseHandler) {
        String url = String.format(getServerEndpoint() + "logout?apikey=%s", apiKey);
        JsonNoResponseObjectRequest req = new JsonNoResponseObjectRequest(Request.Method.GET,
                url,
                new JSONObject(),
                successResponseHandler,
                failureResponseHandler);
        req.setRetryPolicy(retryPolicy);
        EventApplication.getInstance().addToRequestQueue(req);
    }

    /**
     * POSTs a ping to user toUserId at "api/ping/send", with the cached API key.
     */
    public static void sendPing(String toUserId, boolean isInterested, String activityVerbPhrase,
                                Response.Listener<JSONObject> successResponseHandler,
                                Response.ErrorListener failureResponseHandler) {
        String URL = getServerEndpoint() + "api/ping/send";
        JSONObject params = new JSONObject();
        try {
            params.put("id", toUserId);
            params.put("isInterested", isInterested);
            // isReply is sent as true on every ping built here.
            params.put("isReply", true);
            params.put("activityVerbPhrase", activityVerbPhrase);
            params.put("apikey", AuthCredentialCache.getApiKey());
        } catch (Exception e) { e.printStackTrace(); }
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, URL, params,
                successResponseHandler, wrapFailureHandler(failureResponseHandler));
        req.setRetryPolicy(retryPolicy);
        EventApplication.getInstance().addToRequestQueue(req);
    }

    /**
     * GETs "event/{eventId}/castoff" with the cached API key and no connectivity check.
     */
    public static void getCastOff(String eventId, Response.Listener<JSONObject> successResponseHandler,
                            Response.ErrorListener failureResponseHandler) {
        String URL = String.format(getServerEndpoint() + "event/%s/castoff?apikey=%s", eventId,
                AuthCredentialCache.getApiKey());
        // The (String) cast picks the constructor overload that takes a String request body; a
        // bare null would match both the String and JSONObject overloads and not compile.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, URL, (String)null,
                successResponseHandler,
                wrapFailureHandler(failureResponseHandler));
        req.setRetryPolicy(retryPolicy);
        EventApplication.getInstance().addToRequestQueue(req);
    }

    /**
     * GETs a share URL for one chat message at "event/{eventId}/chat/{messageId}/share".
     */
    public static void getChatShareUrl(String eventId, String messageId, Response.Listener<JSONObject> successResponseHandler,
                            Response.ErrorListener failureResponseHandler) {
        String URL = String.format(getServerEndpoint() + "event/%s/chat/%s/share?apikey=%s", eventId, messageId,
                AuthCredentialCache.getApiKey());
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, URL, (String)null,
                successResponseHandler,
                wrapFailureHandler(failureResponseHandler));
        req.setRetryPolicy(retryPolicy);
        EventApplication.getInstance().addToRequestQueue(req);
    }

    /**
     * Result handed to sendImage's success listener: id comes from the server's signing response
     * and url is the Cloudinary URL for the uploaded public_id.
     */
    public static class ImageUploadResult {
        public String id;
        public String url;
        public ImageUploadResult(String id, String url) {
            this.id = id;
            this.url = url;
        }
    }

}
