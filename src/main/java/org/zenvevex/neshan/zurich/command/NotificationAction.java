/*
 * Shows a server-sent message as a notification. A message that carries a location is shown only
 * when the device's last saved location lies within its accuracy radius. The constructor parses
 * the message through NotificationFactory, and execute() does nothing if that returns null.
 * dispatch() displays the notification and also stores it when it has extras.
 */
package org.zenvevex.neshan.zurich.command;

import android.content.Context;
import android.location.Location;

import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.helpers.NotificationHelper;
import org.zenvevex.neshan.notification.NotificationData;
import org.zenvevex.neshan.notification.NotificationFactory;
import org.zenvevex.neshan.notification.NotificationStore;
import org.zenvevex.neshan.odmatrix.ODLocationService;
import org.zenvevex7.core.MapPos;

public class NotificationAction extends Action {
    private final NotificationData notification;


    NotificationAction(Context context, JSONObject data) {
        super(context);
        this.notification = NotificationFactory.parseNotification(context, data);
    }

    @Override
    public void execute() {

        if (this.notification == null) return;

        if (this.notification.hasLocation) {
            // Both points go through the same projection, so the distance and the accuracy are
            // compared in projected map units.
            MapPos notificationPos = MapView.projection.fromWgs84(new MapPos(this.notification.longitude, this.notification.latitude));
            final Location loc = ODLocationService.loadLastLocation(context);
            final MapPos myPos = MapView.projection.fromWgs84(new MapPos(loc.getLongitude(), loc.getLatitude()));
            // The comparison is strict: a device exactly at the accuracy distance gets no
            // notification.
            if(this.notification.accuracy > notificationPos.distanceFromPoint(myPos))
            {
                dispatch();
            }

            // A located message that is too far away is dropped, not shown unconditionally.
            return;
        }

        dispatch();
    }

    private void dispatch() {
        if (this.notification.showTimestamp) {
            NotificationHelper.showNotification(context, this.notification);
        }

        // Storing requires both showTimestamp and non-null extras.
        if (this.notification.showTimestamp && this.notification.extras != null) {
            NotificationStore.getInstance(context).saveMessage(this.notification);
        }
    }
}
