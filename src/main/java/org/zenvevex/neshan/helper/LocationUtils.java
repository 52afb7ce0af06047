/*
 * Location helpers: turning a radian direction by quarter turns, checking whether a fix is too
 * old, seconds between two fixes, and whether device location is switched on. The time methods use
 * the elapsed-realtime clock from API 17 and the wall clock before it. On older devices
 * elapsedSeconds reads NavigationManager's last location time when the two fixes come from
 * different providers.
 */
package org.zenvevex.neshan.helper;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.location.NavigationManager;

public class LocationUtils {
	/**
	 * quarterTurn 1, 2 or 3 adds π/2, π or 3π/2; any other value adds 0. For example, quarterTurn
	 * 1 with direction 3π/2 gives 2π % 2π = 0.
	 */
	public static double rotateByQuarterTurn(int quarterTurn, double direction) {
        double offset;
        switch (quarterTurn) {
            case 1:
                offset = Math.PI / 2;
                break;
            case 2:
                offset = Math.PI;
                break;
            case 3:
                offset = 3 * Math.PI / 2;
                break;
            case 0:
            default:
                offset = 0;
                break;
        }
        // negative directions are returned unchanged
        return direction >= 0 ? normalizeRadians(direction, offset) : direction;
    }

    /**
     * Java % keeps the sign of the dividend, so a negative remainder has 2π added, giving 0..2π.
     * For example, -π/2 with offset 0 becomes 3π/2.
     */
    public static double normalizeRadians(double direction, double offset) {
        direction = (direction + offset) % (2 * Math.PI);
        return direction < 0 ? direction + 2 * Math.PI : direction;
    }

    /**
     * On API 17+ the age comes from elapsed-realtime nanoseconds, which are unaffected by
     * wall-clock changes. Older versions compare the wall clock with gpsTime, which must be epoch
     * milliseconds. maxAge is in milliseconds.
     */
    public static boolean isStale(Location location, long gpsTime, long maxAge) {
        long locationAge;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Nanoseconds divided by 1,000,000 give milliseconds for the comparison with maxAge.
            locationAge = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000;
        } else {
            locationAge = System.currentTimeMillis() - gpsTime;
        }
        return locationAge > maxAge;
    }
    
    
    /**
     * Calculates time difference in seconds
     *
     * @return Time difference in seconds
     */
    public static double elapsedSeconds(Location older, Location newer) {
        double dt;

        // A difference of 1.5e9 ns gives 1.5 s. The fallback multiplies milliseconds by 0.001.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dt = (newer.getElapsedRealtimeNanos() - older
                    .getElapsedRealtimeNanos()) * 1E-9;
        } else {
            long newerTime = newer.getTime();
            long olderTime = older.getTime();

            if (!providersEqual(newer.getProvider(), older.getProvider())) {
                // fall back to wall-clock milliseconds when the providers differ
                newerTime = System.currentTimeMillis();
                // In this case the older fix's own time is not used at all.
                olderTime = NavigationManager.INSTANCE.getLastLocationTime();
            }
            dt = (double) (newerTime - olderTime) * 0.001;
        }
        return dt;
    }


    /**
     * False whenever s1 is null, even if s2 is also null.
     */
    private static boolean providersEqual(String s1, String s2) {
        return s1 != null && s1.equals(s2);
    }
    
    /**
     * Before KitKat, any non-empty allowed-providers string counts as on; from KitKat, any mode
     * except OFF counts. A missing setting leaves the result false.
     */
    @SuppressLint("InlinedApi")
    public static boolean isLocationEnabled() {
        boolean result = false;
        ContentResolver mContentResolver = NeshanApplication.getInstance().getContentResolver();
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                if (!TextUtils.isEmpty(Settings.Secure.getString(mContentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED)))
                    result = true;
                else
                    result = false;
            } else {
                int mode = Settings.Secure.getInt(mContentResolver,
                        Settings.Secure.LOCATION_MODE);
                if (mode != Settings.Secure.LOCATION_MODE_OFF)
                    result = true;
                else
                    result = false;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return result;
    }

}
