/*
 * Receives location broadcasts from the location library and reads the LocationInfo extra. It logs
 * each update. Only when the user is logged in does it send the update to the server through
 * WebServiceHelper, using the stored API key. A successful response is ignored, and a failure is
 * only logged.
 */
package com.brivodor.cast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;
import com.brivodor.cast.Helpers.AuthCredentialCache;
import com.brivodor.cast.Helpers.WebServiceHelper;

import org.json.JSONObject;

public class LocationReceiver extends BroadcastReceiver {
	private static final String TAG = "LocationReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    // Android constructs the "extra" intent parameter and takes
		// the LocationInfo instance as serializable from the intent
        final LocationInfo location = (LocationInfo) intent.getSerializableExtra("com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo");
        
        Log.d(TAG, "Got location update: " + location.toString());
        
        // if user is logged in
        if (AuthCredentialCache.isLoggedIn()) {
        	// update server with location information
        	WebServiceHelper.updateLocation(context, location, AuthCredentialCache.getApiKey(),
        			new Response.Listener<JSONObject>() {
						// Nothing is done on success; the request matters only for what it updates
						// on the server.
						@Override
						public void onResponse(JSONObject response) {
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG, "Got volley error: ", error);
				            // Volley leaves networkResponse null when no HTTP reply arrived, as on
				            // a timeout or with no connection. So the raw response body is logged
				            // only when both it and its data exist.
				            if (error.networkResponse != null && error.networkResponse.data != null){
				                Log.e(TAG, "Got volley error: " + new String(error.networkResponse.data));
				            }
						}
					}
        	);
        	
        } else {
        	Log.d(TAG, "Not sending location update because not logged in");
        }
	}
}
