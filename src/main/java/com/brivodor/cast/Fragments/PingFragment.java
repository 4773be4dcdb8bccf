/*
 * Shows a ping description with yes and no buttons and sends the chosen answer to the web service.
 * The setters must be called before the view is created, since onCreateView reads
 * pingDescriptionText then. Both buttons follow the same path and differ only in the boolean sent:
 * they lock the buttons, send the ping, close the activity on success and unlock the buttons on
 * failure.
 */
package com.brivodor.cast.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivodor.cast.Helpers.WebServiceHelper;
import com.brivodor.cast.R;

import org.json.JSONObject;

public class PingFragment extends Fragment {
	private static final String TAG = "PingFragment";

	private TextView pingDescription;
	private Button affirmativeButton;
	private Button negativeButton;

	/**
	 * Read only when a button is clicked, so a later setter call still affects the ping that is
	 * sent.
	 */
	private String toUserId;
	private String activityVerbPhrase;
	private String pingDescriptionText;

	public void setToUserId(String toUserId) {
		this.toUserId = toUserId;
	}

	public void setActivityVerbPhrase(String activityVerbPhrase) {
		this.activityVerbPhrase = activityVerbPhrase;
	}

	public void setPingDescriptionText(String pingDescriptionText) {
		this.pingDescriptionText = pingDescriptionText;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_ping, container, false);
		pingDescription = (TextView) v.findViewById(R.id.pingDescription);
		affirmativeButton = (Button) v.findViewById(R.id.pingAffirmative);
		negativeButton = (Button) v.findViewById(R.id.pingNegative);

		// Set once here, so calling setPingDescriptionText after this doesn't change the shown
		// text.
		pingDescription.setText(pingDescriptionText);
		affirmativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons are disabled so only one answer is sent while a request is in
				// flight.
				PingFragment.this.affirmativeButton.setEnabled(false);
				PingFragment.this.negativeButton.setEnabled(false);
				// true marks the affirmative answer.
				WebServiceHelper.sendPing(toUserId, true, activityVerbPhrase,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject jsonObject) {
								// The screen may have closed or turned while the ping was sent.
								if (getActivity() == null) { return; }
								Toast.makeText(getActivity(),
										getActivity().getString(R.string.pingSendSuccess),
										Toast.LENGTH_SHORT).show();
								// Success ends the host activity, not just this fragment.
								PingFragment.this.getActivity().finish();
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError volleyError) {
								if (getActivity() == null) { return; }
								Toast.makeText(getActivity(),
										getActivity().getString(R.string.pingSendFailed),
										Toast.LENGTH_SHORT).show();
								// The buttons are re-enabled only on failure, so the user can
								// retry.
								PingFragment.this.affirmativeButton.setEnabled(true);
								PingFragment.this.negativeButton.setEnabled(true);
							}
						});
			}
		});
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PingFragment.this.affirmativeButton.setEnabled(false);
				PingFragment.this.negativeButton.setEnabled(false);
				// Same flow as the affirmative button, but sends false.
				WebServiceHelper.sendPing(toUserId, false, activityVerbPhrase,
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject jsonObject) {
								// The screen may have closed or turned while the ping was sent.
								if (getActivity() == null) { return; }
								Toast.makeText(getActivity(),
										getActivity().getString(R.string.pingSendSuccess),
										Toast.LENGTH_SHORT).show();
								PingFragment.this.getActivity().finish();
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError volleyError) {
								if (getActivity() == null) { return; }
								Toast.makeText(getActivity(),
										getActivity().getString(R.string.pingSendFailed),
										Toast.LENGTH_SHORT).show();
								PingFragment.this.affirmativeButton.setEnabled(true);
								PingFragment.this.negativeButton.setEnabled(true);
							}
						});
			}
		});

		return v;
	}
}
