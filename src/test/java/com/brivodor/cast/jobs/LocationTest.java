/*
 * Feeds simulated location fixes through the shadowed LocationManager and checks what the app
 * sends. With the API key removed and the request queue stopped, a fix must queue no request. With
 * the key restored and the queue restarted, a second fix must reach the signed-in account on the
 * server with its coordinates. The last broadcast must also be addressed to the app's own package.
 */
package com.brivodor.cast.jobs;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.android.volley.RequestQueue;
import com.brivodor.cast.AppHarness;
import com.brivodor.cast.Helpers.AuthCredentialCache;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A location fix reaches the server's account while logged in, and not when logged out. */
public class LocationTest extends AppHarness {
    /**
     * Posts a timestamped GPS fix to the listeners registered with the shadow location manager,
     * then runs pending work through idle.
     */
    private void fix(double lat, double lon) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    @Test
    public void fixReportedOnlyWhileLoggedIn() throws Exception {
        String me = signIn("5550007777", "Ann", "Lee");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        String key = AuthCredentialCache.getApiKey();
        RequestQueue queue = app.getRequestQueue();
        // With the queue stopped, any request a logged-out fix might add stays in the queue, where
        // cancelAll can still see it.
        queue.stop();
        AuthCredentialCache.removeApiKey();
        fix(10, 20);
        int[] queued = {0};
        // cancelAll passes each queued request to this filter. The filter counts them and always
        // returns false, because a count that starts at 0 is never below 0, so nothing is
        // cancelled. A count of zero means the logged-out fix queued nothing.
        queue.cancelAll(r -> queued[0]++ < 0);
        assertEquals(0, queued[0]);
        queue.start();
        AuthCredentialCache.setApiKey(key);
        fix(47.5, -122.25);
        await("location report", () -> server.accounts.get(me).location != null);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The newest broadcast must be limited to the app's own package.
        assertEquals(app.getPackageName(), sent.get(sent.size() - 1).getPackage());
        JSONObject at = server.accounts.get(me).location;
        assertEquals(47.5, at.getDouble("lat"), 1e-9);
        assertEquals(-122.25, at.getDouble("lon"), 1e-9);
    }
}
