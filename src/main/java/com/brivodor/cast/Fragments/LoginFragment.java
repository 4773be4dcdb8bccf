/*
 * Login screen that starts phone-based sign-in, using fields such as primaryLoginInfoField,
 * loginFormLayout and smsReceiverHelper and the loading and logIn(String) methods from
 * BaseLoginFragment. verifyAccount is reached from the button or the keyboard's Go action. An
 * empty field leads to registration and a login URI saved on LoginActivity is used once. Otherwise
 * an SMS listener is armed before the server is asked to send a login message. The link in that
 * message, or the stored URI, goes through logIn(Uri), which takes the password from its path.
 */
package com.brivodor.cast.Fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivodor.cast.Activities.LoginActivity;
import com.brivodor.cast.Activities.RegisterActivity;
import com.brivodor.cast.Helpers.SMSReceiverHelper;
import com.brivodor.cast.Helpers.TypefaceCache;
import com.brivodor.cast.Helpers.WebServiceHelper;
import com.brivodor.cast.R;

import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONObject;

public class LoginFragment extends BaseLoginFragment {
	private static final String TAG = "LoginFragment";

	private TextView logo;
	private Button loginButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_login, container, false);

        super.initCommonFields(v);

		// loginFormLayout is declared in the base class and is set here to this layout's main
		// content.
		loginFormLayout = (LinearLayout) v.findViewById(R.id.mainContent);
		
		Typeface logoFont = TypefaceCache.get(getActivity(), "fonts/Spinnaker-Regular.ttf");
		logo = (TextView) v.findViewById(R.id.welcomeTitle);
		logo.setTypeface(logoFont);
		
		primaryLoginInfoField
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						// Only the Go action triggers verification; returning false for any other
						// action leaves it to the default handling.
						if (actionId == EditorInfo.IME_ACTION_GO) {
							verifyAccount();
							handled = true;
						}
						return handled;
					}
				});
		
		loginButton = (Button) v.findViewById(R.id.loginButton);		
		loginButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
		    	verifyAccount();
		    }
		});
		
		Typeface bodyFont = TypefaceCache.get(getActivity(), "fonts/OpenSans-Light.ttf");
		loginButton.setTypeface(bodyFont);


		return v;
	}

	/**
	 * Needs at least two path segments with "a" first. A path /a/xyz yields password "xyz", while
	 * /b/xyz or /a throws URISyntaxException.
	 */
	public void logIn(Uri authUri) throws URISyntaxException {
		List<String> pathSegments = authUri.getPathSegments();
		// Expected form: /a/<password>
		if(pathSegments.size() < 2 || !pathSegments.get(0).equals("a")) {
			throw new URISyntaxException(authUri.toString(), "First path segment is not /a/");
		}
		String password = pathSegments.get(1);
		logIn(password);
	}

	private void startRegisterActivity() {
		hideLoadingScreen();
		Intent intent = new Intent(getActivity(), RegisterActivity.class);
		String phone = primaryLoginInfoField.getText().toString();
        // An empty number isn't passed, so the register screen starts without a "phone" extra.
        if(!phone.isEmpty()) {
		    intent.putExtra("phone", phone);
        }
		startActivity(intent);
	}

	private void verifyAccount() {
		String username = primaryLoginInfoField.getText().toString();

		if(username == null || username.isEmpty()) {
			startRegisterActivity();
			return;
		}

	    // The host activity must be a LoginActivity.
	    Uri loginUri = ((LoginActivity) getActivity()).getLoginUri();
		// The URI is cleared before use so it is tried only once; if it fails to parse, the toast
		// shows and the normal SMS flow continues below.
		if (loginUri != null) {
			((LoginActivity) getActivity()).setLoginUri(null);
			try {
				logIn(loginUri);
				return;
			} catch (URISyntaxException e) {
				Toast.makeText(getActivity(), getActivity().getString(R.string.bad_auth_uri), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}

		showLoadingScreen(R.string.verifyingAccount);

		// The listener is registered before the request goes out, so a quick SMS isn't missed. It
		// waits 45000 ms (45 seconds) before onTimeoutExpired.
		smsReceiverHelper.registerSmsReceiver(new SMSReceiverHelper.SMSReceiver() {
			@Override
			public void onReceivedSms(String fromNumber, String messageBody) {
				// The login link is expected as the last word of the message
				String[] messageParts = messageBody.split(" ");
				String lastPart = messageParts[messageParts.length - 1];
				// A message whose last word lacks the server host is ignored, and the receiver
				// stays registered for later messages.
				if (lastPart.contains(getString(R.string.server_host))) {
					smsReceiverHelper.unregisterSmsReceiverIfRegistered();
					Uri uri = Uri.parse(lastPart);
					try {
						logIn(uri);
					} catch (URISyntaxException e) {
						Toast.makeText(getActivity(), getActivity().getString(R.string.bad_auth_uri), Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onTimeoutExpired() {
				LoginFragment.this.hideLoadingScreen();
				Toast.makeText(getActivity(), getActivity().getString(R.string.doubleCheckNumber), Toast.LENGTH_SHORT).show();
			}
		}, 45000L);

		WebServiceHelper.verifyAccount(username, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				// Success only changes the loading text; the actual login happens when the SMS
				// arrives.
				LoginFragment.this.showLoadingScreen(R.string.waitingForLoginSMS);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// Callbacks may arrive after the fragment has left its activity.
				if (getActivity() == null) { return; }
				LoginFragment.this.hideLoadingScreen();
				smsReceiverHelper.unregisterSmsReceiverIfRegistered();
				// 401 sends the user to registration, 422 shows a toast doubting the digits, and
				// any other failure asks to try again. The loading screen and SMS listener have
				// already been dropped for every branch.
				if(volleyError instanceof NoConnectionError) {
					Toast.makeText(getActivity(), "Check your connection and try again!", Toast.LENGTH_SHORT).show();
				} else if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 401) {
					LoginFragment.this.startRegisterActivity();
				} else if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 422) {
					Toast.makeText(getActivity(), "Are you sure about those digits?", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), getActivity().getString(R.string.tryAgain), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
