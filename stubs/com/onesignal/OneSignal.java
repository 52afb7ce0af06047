/*
 * Stand-in for the OneSignal push SDK (com.onesignal.OneSignal 3.x, not served by any registry
 * here). It registers with no server and sends nothing: init keeps an app id and a player id, and
 * sendTag keeps each tag, all in the "OneSignal" SharedPreferences.
 */
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Push service entry point: startInit(context).init() starts it, sendTag tags this device.
 */
public class OneSignal {
    private static Context appContext;

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    /**
     * Keeps the tag under its key. Tags sent before init are dropped.
     */
    public static void sendTag(String key, String value) {
        if (appContext != null) {
            getPrefs(appContext).edit().putString(key, value).apply();
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(OneSignal.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public static class Builder {
        private Context context;

        Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        /**
         * Stores GT_APP_ID (the package name stands for the app id, as nothing is registered)
         * and, once, a new GT_PLAYER_ID for this device.
         */
        public void init() {
            appContext = context;
            SharedPreferences prefs = getPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("GT_APP_ID", context.getPackageName());
            if (prefs.getString("GT_PLAYER_ID", null) == null) {
                editor.putString("GT_PLAYER_ID", UUID.randomUUID().toString());
            }
            editor.apply();
        }
    }
}
