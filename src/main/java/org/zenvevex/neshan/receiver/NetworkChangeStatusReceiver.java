/*
 * Reacts to connectivity broadcasts: when a network is up and the app is in the foreground it
 * sends a ping, and when the network is down it stores ping_state as offline in the NESHAN
 * preferences.
 */
package org.zenvevex.neshan.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.services.PingService;

public class NetworkChangeStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Being connected while the app is in the background does nothing, so the stored state
        // changes only on disconnect.
        if (AppHelper.isNetworkConnected(context)) {
            if(AppHelper.isAppInForeground(context)) {
                // The ping runs on a new thread because onReceive is called on the main thread,
                // where network work must not block.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PingService.sendPing(context);
                    }
                }).start();
            }
        } else {
            SharedPreferences.Editor editor = context.getSharedPreferences("NESHAN", Activity.MODE_PRIVATE).edit();
            editor.putString("ping_state", "offline");
            editor.apply();
        }
    }
}
