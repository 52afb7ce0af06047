/*
 * Turns an incoming push broadcast into a notification. It reads the JSON payload from the
 * intent's data bundle and builds NotificationData through NotificationFactory. A message tied to
 * a location is delivered only when the last stored device location lies within the message's
 * accuracy radius. handleNotification then shows the notification and, when extras exist, saves it
 * to NotificationStore. Any parsing or lookup failure is caught and printed, so a malformed
 * payload is dropped.
 */
package org.zenvevex.neshan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.helpers.NotificationHelper;
import org.zenvevex.neshan.notification.NotificationData;
import org.zenvevex.neshan.notification.NotificationFactory;
import org.zenvevex.neshan.notification.NotificationStore;
import org.zenvevex.neshan.odmatrix.ODLocationService;
import org.zenvevex7.core.MapPos;

public class OneSignalPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Below Jelly Bean the broadcast is ignored entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle data = intent.getBundleExtra("data");
            try {
                JSONObject customKey = new JSONObject(data.getString("custom"));
                String channelId = customKey.getString("i");
                // Without the "a" object there is nothing to parse, so the push is ignored.
                if (customKey.has("a")) {
                    JSONObject additionalData = new JSONObject(customKey.getString("a"));
                    NotificationData notificationData = NotificationFactory.parseNotification(context, additionalData);
                    if (notificationData != null) {
                        notificationData.channelId = channelId;
                        if (notificationData.hasLocation) {
                            MapPos notifPos = MapView.projection.fromWgs84(new MapPos(notificationData.longitude, notificationData.latitude));
                            Location location = ODLocationService.loadLastLocation(context);
                            MapPos myLoc = MapView.projection.fromWgs84(new MapPos(location.getLongitude(), location.getLatitude()));
                            // Both points are projected with MapView.projection before measuring,
                            // so accuracy is compared in the projection's distance units; a null
                            // last location would throw and be swallowed by the catch below.
                            if (notificationData.accuracy > notifPos.distanceFromPoint(myLoc)) {
                                handleNotification(context, notificationData);
                            }
                        } else {
                            handleNotification(context, notificationData);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleNotification(Context context, NotificationData notificationData) {
        if (notificationData.showTimestamp) {
            NotificationHelper.showNotification(context, notificationData);
        }
        // Storing needs both showTimestamp set and non-null extras; a message with showTimestamp
        // false is neither shown nor saved.
        if (!notificationData.showTimestamp || notificationData.extras == null) {
            return;
        }
        NotificationStore store = NotificationStore.getInstance(context);
        store.saveMessage(notificationData);
    }
}
