/*
 * Reads the traffic refresh time from the private SETTINGS preferences, returning 2 when no value
 * has been stored.
 */
package org.zenvevex.neshan.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class TrafficSettings {
    public static int getTrafficRefreshTime(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("TRAFFIC_REFRESH_TIME", 2);
    }
}
