/*
 * Runs the sign-up screen: it collects a phone number, first and last name and a selfie, then
 * chains several asynchronous steps. It scales and uploads the selfie, registers an SMS listener,
 * and sends the registration request with the returned image id. It then waits up to 45 seconds
 * for an SMS whose last word is a link on the configured server host, confirms the account through
 * that link, and hands the returned token to logIn. The phone field, form layout, SMS helper and
 * loading overlay come from BaseLoginFragment, so initCommonFields must run before they are used.
 * setSelfieUri must be called before validation can pass.
 */
package com.brivodor.cast.Fragments;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivodor.cast.Activities.RegisterActivity;
import com.brivodor.cast.Helpers.PhotoHelper;
import com.brivodor.cast.Helpers.SMSReceiverHelper;
import com.brivodor.cast.Helpers.TypefaceCache;
import com.brivodor.cast.Helpers.WebServiceHelper;
import com.brivodor.cast.R;

import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFragment extends BaseLoginFragment {

    private Button registerButton;
    private EditText firstNameField;
    private EditText lastNameField;
    private TextView logo;
    private ImageView selfieImage;
    private TextView selfieImageHint;
    /**
     * Null until setSelfieUri is called; validateUserInfo refuses to register while it is null,
     * and registerAccount reads the photo from it.
     */
    private Uri selfieUri;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register, container, false);
        // Sets up the inherited fields, including primaryLoginInfoField, which is read further
        // down in this method.
        super.initCommonFields(v);

        loginFormLayout = (LinearLayout) v.findViewById(R.id.mainContent);

        Typeface logoFont = TypefaceCache.get(getActivity(), "fonts/Spinnaker-Regular.ttf");

        logo = (TextView) v.findViewById(R.id.welcomeTitle);
        logo.setTypeface(logoFont);

        firstNameField = (EditText) v.findViewById(R.id.firstName);
        lastNameField = (EditText) v.findViewById(R.id.lastName);
        selfieImage = (ImageView) v.findViewById(R.id.selfieImage);
        selfieImageHint = (TextView) v.findViewById(R.id.selfieImageHint);

        registerButton = (Button) v.findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (validateUserInfo()) {
                    registerAccount();
                }
            }
        });

        // Pressing Next on the last-name keyboard opens the selfie picker through the host
        // activity, so this fragment must be hosted by RegisterActivity or the cast fails.
        lastNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    ((RegisterActivity) getActivity()).takeOrSelectSelfie(v);
                    handled = true;
                }
                // Returning false for any other action leaves the default keyboard behaviour in
                // place.
                return handled;
            }
        });

        Typeface bodyFont = TypefaceCache.get(getActivity(), "fonts/OpenSans-Light.ttf");

        // Apply OpenSans-Light to the rest of the dynamic views
        registerButton.setTypeface(bodyFont);
        firstNameField.setTypeface(bodyFont);
        lastNameField.setTypeface(bodyFont);
        selfieImageHint.setTypeface(bodyFont);

        // When the launching intent already carries a phone number, the phone field is prefilled
        // and focus skips ahead to the first name.
        if (getActivity().getIntent().hasExtra("phone")) {
            primaryLoginInfoField.setText(getActivity().getIntent().getStringExtra("phone"));
            firstNameField.requestFocus();
        } else {
            primaryLoginInfoField.requestFocus();
        }

        return v;
    }

    /**
     * Checks run in order, so missing text takes precedence over a missing selfie and only one
     * toast shows. With all three fields filled but no selfie, only the selfie toast appears and
     * the result is false. A field holding only spaces counts as filled, because only isEmpty is
     * checked.
     */
    private boolean validateUserInfo() {
        boolean valid = false;
        String phoneNumber = primaryLoginInfoField.getText().toString();
        String firstName = firstNameField.getText().toString();
        String lastName = lastNameField.getText().toString();

        if (phoneNumber.isEmpty() || firstName.isEmpty() || lastName.isEmpty())
            Toast.makeText(getActivity(), getActivity().getString(R.string.registerInfoValidationFailed), Toast.LENGTH_SHORT).show();
        else if (selfieUri == null) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.registerSelfieValidationFailed), Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * Shows the overlay first; every failure path below hides it again, mostly through
     * handleRegistrationError.
     */
    private void registerAccount() {
        showLoadingScreen(R.string.registeringAccount);

        // Read once up front and made final so the nested callbacks can use them after the fields
        // change.
        final String phoneNumber = primaryLoginInfoField.getText().toString();
        final String firstName = firstNameField.getText().toString();
        final String lastName = lastNameField.getText().toString();

        // Scale the image down before uploading it
        Bitmap scaledPhoto = PhotoHelper.scaleImage(getActivity(), selfieUri, 500, 500);

        if (scaledPhoto != null) {
            // The photo is uploaded before registering because the registration request needs
            // result.id from the upload.
            WebServiceHelper.sendImage(WebServiceHelper.PhotoUploadType.PROFILE_PHOTO, scaledPhoto,
                    new Response.Listener<WebServiceHelper.ImageUploadResult>() {
                        @Override
                        public void onResponse(WebServiceHelper.ImageUploadResult result) {
                            // A screen left or turned meanwhile has no activity to listen on.
                            if (getActivity() == null) { return; }

                            // Wait for the SMS carrying the confirmation link
                            smsReceiverHelper.registerSmsReceiver(new SMSReceiverHelper.SMSReceiver() {
                                @Override
                                public void onReceivedSms(String sender, String body) {
                                    String[] splits = body.split(" ");
                                    String authUrlStr = splits[splits.length - 1];

                                    Uri authUri = Uri.parse(authUrlStr);

                                    // An SMS whose last word is not on the server host is ignored,
                                    // and the receiver keeps waiting until the timeout.
                                    if (isServerUri(authUri)) {

                                        // Unregistering before confirming stops a second matching
                                        // SMS from starting a second confirmation.
                                        smsReceiverHelper.unregisterSmsReceiverIfRegistered();

                                        try {
                                            confirmNewAccount(authUri);
                                        } catch (URISyntaxException e) {
                                            hideLoadingScreen();
                                            Toast.makeText(getActivity(), getActivity().getString(R.string.bad_auth_uri), Toast.LENGTH_LONG).show();
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onTimeoutExpired() {
                                    // Fires 45000 ms (45 seconds) after registration began if no
                                    // matching SMS arrived.
                                    hideLoadingScreen();
                                    Toast.makeText(getActivity(), getActivity().getString(R.string.doubleCheckNumber), Toast.LENGTH_SHORT).show();
                                }
                            }, 45000l);

                            // The receiver is registered before this request is sent, so an SMS
                            // that arrives quickly is not missed.
                            WebServiceHelper.registerNewAccount(phoneNumber, firstName, lastName,
                                    result.id, new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject jsonObject) {
                                            // Success only changes the overlay message; the flow
                                            // continues when the SMS arrives or the timer expires.
                                            showLoadingScreen(R.string.waitingForRegistrationSMS);
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError volleyError) {
                                            // Removing the receiver keeps a later SMS or the
                                            // timeout from acting on a registration that failed.
                                            smsReceiverHelper.unregisterSmsReceiverIfRegistered();
                                            handleRegistrationError(volleyError);
                                        }
                                    });
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // The upload failed before any SMS receiver was registered, so only
                            // the error is reported.
                            handleRegistrationError(volleyError);
                        }
                    });
        } else {
            // The selfie could not be read: the same "try again" as a failed upload.
            handleRegistrationError(null);
        }
    }

    /**
     * Compares case-insensitively against both the host and the authority. The authority includes
     * any port, so a link with a port can still match a server_host value that includes that port.
     */
    private boolean isServerUri(Uri uri) {
        String serverHost = getString(R.string.server_host);
        return serverHost.equalsIgnoreCase(uri.getHost()) || serverHost.equalsIgnoreCase(uri.getAuthority());
    }

    /**
     * Returns early when the fragment is detached. A null error, as used for an unreadable selfie,
     * fails both checks and falls through to the generic "try again". A 422 response is reported
     * as bad registration data.
     */
    protected void handleRegistrationError(VolleyError volleyError) {
        if (getActivity() == null) { return; }
        hideLoadingScreen();

        if (volleyError instanceof NoConnectionError) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.checkConnection), Toast.LENGTH_SHORT).show();
        } else if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 422) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.badRegistrationData), Toast.LENGTH_SHORT).show();
        } else {
            hideLoadingScreen();
            Toast.makeText(getActivity(), getActivity().getString(R.string.tryAgain), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Public and driven by the SMS handler. It throws before any network call when the path is
     * wrong: "/c/abc" gives segments ["c","abc"] and passes, while "/x/c" fails.
     */
    public void confirmNewAccount(Uri authUri) throws URISyntaxException {
        showLoadingScreen(R.string.confirmingPhone);

        List<String> pathSegments = authUri.getPathSegments();
        // Confirmation links must have "c" as their first path segment. Any other link, or one with
        // no path, raises URISyntaxException, which the SMS handler reports with the bad_auth_uri
        // toast after hiding the overlay.
        if (pathSegments.isEmpty() || !pathSegments.get(0).equals("c"))
            throw new URISyntaxException(authUri.toString(), "First path segment is not /c/");

        // The response's "token" value is passed to logIn. A response without it raises
        // JSONException, which hides the overlay and asks the user to retry.
        WebServiceHelper.confirmAccountRegistration(authUri, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    String password = jsonObject.getString("token");
                    logIn(password);
                } catch (JSONException e) {
                    hideLoadingScreen();
                    Toast.makeText(getActivity(), getActivity().getString(R.string.tryAgain), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (getActivity() == null) { return; }
                hideLoadingScreen();
                if (volleyError instanceof NoConnectionError) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.checkConnection), Toast.LENGTH_SHORT).show();
                } else if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 422) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.alreadyRegistered), Toast.LENGTH_SHORT).show();
                    getActivity().finish();
                } else {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.tryAgain), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Uses the hint and image views, so it only works after onCreateView has run. It hides the
     * hint and previews the chosen photo.
     */
    public void setSelfieUri(Uri selfieUri) {
        this.selfieUri = selfieUri;
        selfieImageHint.setVisibility(View.GONE);
        selfieImage.setImageURI(selfieUri);
    }
}
