// Stand-in for the Little Fluffy Location Library's LocationInfo (not served here): the latest fix
// kept by LocationLibrary, all zero before the first one.
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

public class LocationInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public double lastLat;
    public double lastLong;
    public int lastAccuracy;
    public long lastLocationUpdateTimestamp;

    public LocationInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(LocationLibrary.PREFS, Context.MODE_PRIVATE);
        lastLat = Double.parseDouble(prefs.getString("lastLat", "0"));
        lastLong = Double.parseDouble(prefs.getString("lastLong", "0"));
        lastAccuracy = prefs.getInt("lastAccuracy", 0);
        lastLocationUpdateTimestamp = prefs.getLong("lastLocationUpdateTimestamp", 0);
    }

    @Override
    public String toString() {
        return "LocationInfo[lat=" + lastLat + ", long=" + lastLong + ", accuracy=" + lastAccuracy
                + "m, timestamp=" + lastLocationUpdateTimestamp + "]";
    }
}
