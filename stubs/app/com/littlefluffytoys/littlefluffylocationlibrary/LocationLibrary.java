// Stand-in for the Little Fluffy Location Library (not served here): takes fixes from Android's
// LocationManager, keeps the latest one and broadcasts it to the app's receiver.
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

public class LocationLibrary {
    private static final String TAG = "LocationLibrary";
    static final String PREFS = "LocationLibrary";
    static final String ACTION_LOCATION_CHANGED = "com.littlefluffytoys.littlefluffylocationlibrary.LOCATION_CHANGED";
    static final String EXTRA_LOCATION_INFO = "com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo";

    private static boolean debug;

    public static void showDebugOutput(boolean show) {
        debug = show;
    }

    /**
     * Asks every provider except the passive one for updates on the main looper. Providers that
     * may not be used are skipped. The newest last known fix, if any, is kept and broadcast.
     */
    public static void initialiseLibrary(final Context context, final String packageName)
            throws UnsupportedOperationException {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            throw new UnsupportedOperationException("No location service");
        }
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                keepAndBroadcast(context, packageName, location);
            }
        };
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                continue;
            }
            try {
                manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (newest == null || last.getTime() > newest.getTime())) {
                    newest = last;
                }
                if (debug) Log.d(TAG, "Listening to provider " + provider);
            } catch (SecurityException | IllegalArgumentException e) {
                if (debug) Log.d(TAG, "Skipping provider " + provider + ": " + e);
            }
        }
        if (newest != null) {
            keepAndBroadcast(context, packageName, newest);
        }
    }

    private static void keepAndBroadcast(Context context, String packageName, Location location) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("lastLat", String.valueOf(location.getLatitude()))
                .putString("lastLong", String.valueOf(location.getLongitude()))
                .putInt("lastAccuracy", Math.round(location.getAccuracy()))
                .putLong("lastLocationUpdateTimestamp", location.getTime())
                .commit();
        LocationInfo info = new LocationInfo(context);
        if (debug) Log.d(TAG, "New fix: " + info);
        Intent intent = new Intent(ACTION_LOCATION_CHANGED);
        intent.setPackage(packageName);
        intent.putExtra(EXTRA_LOCATION_INFO, info);
        context.sendBroadcast(intent);
    }
}
