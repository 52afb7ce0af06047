package org.zenvevex.neshan.odmatrix;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

/**
 * Process-wide store of the location logger, in the SharedPreferences file "OD_MATRIX": the last
 * fix and the time before which no "stop detected" prompt is shown.
 */
public class OdMatrixStorage {
    private static OdMatrixStorage instance;

    private final SharedPreferences preferences;

    private OdMatrixStorage(Context context) {
        preferences = context.getSharedPreferences("OD_MATRIX", Context.MODE_PRIVATE);
    }

    public static synchronized OdMatrixStorage getInstance(Context context) {
        if (instance == null) {
            instance = new OdMatrixStorage(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Epoch milliseconds before which no "stop detected" prompt is shown. Shown and dismissed
     * prompts push it ahead.
     */
    public void setDismissApproveTime(long time) {
        preferences.edit().putLong("dismissApproveTime", time).apply();
    }

    /**
     * 0 until a prompt has been postponed.
     */
    public long getDismissApproveTime() {
        return preferences.getLong("dismissApproveTime", 0);
    }

    public void setLastLocation(Location location) {
        preferences.edit()
                .putString("provider", location.getProvider())
                .putLong("longitude", Double.doubleToRawLongBits(location.getLongitude()))
                .putLong("latitude", Double.doubleToRawLongBits(location.getLatitude()))
                .putFloat("accuracy", location.getAccuracy())
                .putLong("time", location.getTime())
                .apply();
    }

    /**
     * The last stored fix. Before the first one every value is -1, the mark the where-is service
     * takes for "not available", so callers always get a Location.
     */
    public Location getLastLocation() {
        Location location = new Location(preferences.getString("provider", ""));
        if (preferences.contains("time")) {
            location.setLongitude(Double.longBitsToDouble(preferences.getLong("longitude", 0)));
            location.setLatitude(Double.longBitsToDouble(preferences.getLong("latitude", 0)));
            location.setAccuracy(preferences.getFloat("accuracy", 0));
            location.setTime(preferences.getLong("time", 0));
        } else {
            location.setLongitude(-1);
            location.setLatitude(-1);
            location.setAccuracy(-1);
            location.setTime(-1);
        }
        return location;
    }
}
