/*
 * Fills one NotificationData through chained setters that each return the builder, then returns
 * that same object from build. Title and text are set up front, and everything else keeps the data
 * class defaults unless set. build does not copy, so setters called after build still change the
 * returned object.
 */
package org.zenvevex.neshan.notification;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import org.json.JSONObject;

public class NotificationBuilder {
    private NotificationData notification;

    public NotificationBuilder(String title, String text) {
        notification = new NotificationData();
        notification.title = title;
        notification.text = text;
    }

    public NotificationBuilder setNotificationId(int notificationId) {
        notification.notificationId = notificationId;
        return this;
    }

    public NotificationBuilder setShowTimestamp(boolean value) {
        notification.showTimestamp = value;
        return this;
    }

    public NotificationBuilder setSubText(String subText) {
        notification.subText = subText;
        return this;
    }

    public NotificationBuilder setColors(String titleColor, String textColor) {
        notification.setColors(titleColor, textColor);
        return this;
    }

    public NotificationBuilder setLargeIcon(Bitmap largeIcon, String largeIconText) {
        notification.setLargeIcon(largeIcon, largeIconText);
        return this;
    }

    public NotificationBuilder setTicker(String ticker) {
        notification.ticker = ticker;
        return this;
    }

    /**
     * Takes accuracy, latitude, longitude and reorders them to the data's latitude, longitude,
     * accuracy. Passing three zeros records no location.
     */
    public NotificationBuilder setLocation(double accuracy, double latitude, double longitude) {
        notification.setLocation(latitude, longitude, accuracy);
        return this;
    }

    public NotificationBuilder setPriority(NotificationModel priority) {
        notification.priority = priority;
        return this;
    }

    /**
     * Replaces any earlier action, including manual from setIntent, so NotificationActionType then
     * leaves a stored intent unused.
     */
    public NotificationBuilder setAction(NotificationActionType type) {
        notification.action = type;
        return this;
    }

    public NotificationBuilder setActionWithData(NotificationActionType type, String data) {
        notification.action = type;
        notification.actionData = data;
        return this;
    }

    /**
     * Forces the manual action. A later setAction or setActionWithData switches it away, and the
     * intent is then unused.
     */
    public NotificationBuilder setIntent(Intent intent) {
        notification.action = NotificationActionType.manual;
        notification.intent = intent;
        return this;
    }

    public NotificationBuilder setExtras(JSONObject extras) {
        notification.extras = extras;
        return this;
    }

    /**
     * A null uri is ignored and keeps any earlier sound.
     */
    public NotificationBuilder setSound(Uri uri) {
        notification.setSound(uri);
        return this;
    }

    public NotificationBuilder setLights(int color, int onMS, int offMS) {
        notification.setLights(color, onMS, offMS);
        return this;
    }

    public NotificationBuilder addAction(NotificationCompat.Action action) {
        notification.addAction(action);
        return this;
    }

    public NotificationBuilder setColor(int color) {
        notification.color = color;
        return this;
    }

    public NotificationData build() {
        return notification;
    }
}
