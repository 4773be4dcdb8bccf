/*
 * Gives login screens a shared form, loading overlay and log-in request. A subclass first calls
 * initCommonFields with its inflated view. That call finds the form, overlay, text field and
 * loading label, and creates the SMS receiver helper that the other methods rely on. logIn sends
 * the field's text with a password and shows the overlay while it waits; a reply with a non-empty
 * apikey and a userId stores both, opens MainActivity and finishes the current activity. Failures
 * after the overlay appears remove it and show a toast, unless the activity is already gone.
 */
package com.brivodor.cast.Fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivodor.cast.Activities.MainActivity;
import com.brivodor.cast.Helpers.AuthCredentialCache;
import com.brivodor.cast.Helpers.SMSReceiverHelper;
import com.brivodor.cast.Helpers.TypefaceCache;
import com.brivodor.cast.Helpers.WebServiceHelper;
import com.brivodor.cast.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides functionality shared across the fragments involved in the login process
 */
public class BaseLoginFragment extends Fragment {
    private static final String TAG = "BaseLoginFragment";

    /**
     * Set in initCommonFields; the methods below read these fields without checking them, so that
     * call must come first.
     */
    protected LinearLayout loginFormLayout;
    protected LinearLayout loadingOverlay;

    protected TextView loadingText;
    protected EditText primaryLoginInfoField;

    protected SMSReceiverHelper smsReceiverHelper;

    protected void initCommonFields(View v) {
        smsReceiverHelper = new SMSReceiverHelper(getActivity());

        loginFormLayout = (LinearLayout) v.findViewById(R.id.mainContent);
        loadingOverlay = (LinearLayout) v.findViewById(R.id.loadingOverlay);

        primaryLoginInfoField = (EditText) v.findViewById(R.id.primaryLoginInfo);
        loadingText = (TextView) v.findViewById(R.id.loadingText);

        Typeface bodyFont = TypefaceCache.get(getActivity(), "fonts/OpenSans-Light.ttf");
        primaryLoginInfoField.setTypeface(bodyFont);
        loadingText.setTypeface(bodyFont);

    }

    /**
     * Disables only the form's direct children; views nested deeper keep their enabled state.
     */
    protected void showLoadingScreen(int loadingStringResourceId) {
        loadingOverlay.setVisibility(View.VISIBLE);
        loadingText.setText(loadingStringResourceId);

        for (int i = 0; i < loginFormLayout.getChildCount(); i++) {
            View view = loginFormLayout.getChildAt(i);
            view.setEnabled(false);
        }
    }

    protected void hideLoadingScreen() {
        loadingOverlay.setVisibility(View.GONE);

        for (int i = 0; i < loginFormLayout.getChildCount(); i++) {
            loginFormLayout.getChildAt(i).setEnabled(true);
        }
    }

    /**
     * Any non-empty text counts, including spaces only, so " " returns true.
     */
    public boolean hasPrimaryLoginInfo() {

        String username = primaryLoginInfoField.getText().toString();

        if (username != null && !username.isEmpty()) {
            return true;
        }

        return false;
    }

    public void logIn(String password) {

        String username = primaryLoginInfoField.getText().toString();
        if (username == null || username.isEmpty()) {
            Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.reenterNumber), Toast.LENGTH_LONG);
            toast.show();
        } else {

            // Show progress spinner to user
            showLoadingScreen(R.string.loggingIn);

            // The returned flag is checked below; results of a request that was sent arrive later
            // through the two listeners.
            boolean isConnected = WebServiceHelper.logIn(username, password, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A screen left or turned while the request ran has no activity left.
                    if (getActivity() == null) { return; }
                    hideLoadingScreen();

                    try {
                        // A missing or an empty apikey gets the same retry toast, nothing is
                        // stored, and the user stays on this screen.
                        if (!response.has("apikey")) {
                            Log.e(TAG, "Login response is missing apikey");
                            Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.tryAgain), Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            String apikey = response.getString("apikey");
                            if (apikey.isEmpty()) {
                                Log.e(TAG, "Login response is has empty apikey");
                                Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.tryAgain), Toast.LENGTH_SHORT);
                                toast.show();
                            } else {
                                // getString throws JSONException if "userId" is missing, which
                                // lands in the catch below before any credential is stored.
                                String userId = response.getString("userId");
                                // Once both values are stored, MainActivity is started and this
                                // activity is finished, so Back does not return to the login
                                // screen.
                                AuthCredentialCache.setApiKey(apikey);
                                AuthCredentialCache.setActiveUserId(userId);
                                Intent intent = new Intent(getActivity(), MainActivity.class);
                                startActivity(intent);
                                getActivity().finish();
                            }
                        }
                    } catch (JSONException e) {
                        // Reached when getString cannot read a key; the overlay is already hidden
                        // at this point, and the user gets the retry toast.
                        hideLoadingScreen();
                        Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.tryAgain), Toast.LENGTH_SHORT);
                        toast.show();
                        e.printStackTrace();
                    }

                }

            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (getActivity() == null) { return; }

                    hideLoadingScreen();

                    // Network error
                    if (error instanceof NoConnectionError) {
                        Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.checkConnection), Toast.LENGTH_SHORT);
                        toast.show();
                    } else if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                        Toast toast = Toast.makeText(getActivity(), "That link isn't valid, try logging in again", Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.tryAgain), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            });

            // Undoes the overlay shown before the call when WebServiceHelper.logIn returns false.
            if (!isConnected) {
                hideLoadingScreen();

                // Has no network connection
                Toast toast = Toast.makeText(getActivity(), "Are you in airplane mode?", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Uses smsReceiverHelper, which is created only in initCommonFields.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The SMS receiver and its timeout were registered on this screen's activity.
        smsReceiverHelper.unregisterSmsReceiverIfRegistered();
    }
}
