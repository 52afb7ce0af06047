/*
 * Holds every setting for one notification: text and colours, location, action, sound, lights and
 * button actions. Field defaults and the constructor give black text, normal priority, no action
 * and a shown timestamp. Each setter that has a has flag sets that flag along with its values.
 */
package org.zenvevex.neshan.notification;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NotificationData {
    public String channelId;
    public String title;
    public String text;
    public String subText;
    public String titleColor;
    public String textColor;
    public Bitmap largeIcon;
    public String largeIconText;
    public String ticker;
    public boolean hasLocation;
    public double latitude;
    public double longitude;
    public double accuracy;
    public long timestamp;
    public NotificationModel priority = NotificationModel.normal;
    public NotificationActionType action = NotificationActionType.none;
    public String actionData;
    public boolean showTimestamp = true;
    public JSONObject extras;
    public boolean visible = true;
    public Intent intent;
    public int color;

    /**
     * Gives a random default id from 1000 to 2000. A Math.random() of 0.4567 gives ceil(456.7) =
     * 457, so the id is 1457. Ids set explicitly, such as 50, fall outside this range.
     */
    public int notificationId = (int) (1000 + Math.ceil(Math.random() * 1000));

    public RemoteViews contentView;
    public List<NotificationCompat.Action> actions = new ArrayList<>();

    public boolean hasCustomSound;
    public Uri soundUri;

    public boolean hasLights;
    public int lightColor;
    public int lightOnMs;
    public int lightOffMs;
    public boolean ongoing;
    public long[] vibratePattern;

    public NotificationData() {
        // Empty rather than null, because Uri.parse throws on null when an action kind parses
        // actionData.
        actionData = "";
        titleColor = textColor = "#000000";
    }

    public void setColors(String titleColor, String textColor) {
        this.titleColor = titleColor;
        this.textColor = textColor;
    }

    public void setLargeIcon(Bitmap largeIcon, String largeIconText) {
        this.largeIcon = largeIcon;
        this.largeIconText = largeIconText;
    }

    /**
     * Only a non-zero value records a location, so (0, 0, 0) leaves hasLocation false and the old
     * values untouched; once set, hasLocation is not cleared.
     */
    public void setLocation(double latitude, double longitude, double accuracy) {
        if (latitude != 0 || longitude != 0 || accuracy != 0) {
            this.hasLocation = true;
            this.latitude = latitude;
            this.longitude = longitude;
            this.accuracy = accuracy;
        }
    }

    public void addAction(NotificationCompat.Action action) {
        actions.add(action);
    }

    /**
     * Null is ignored, so any earlier sound and hasCustomSound remain.
     */
    public void setSound(Uri soundUri) {
        if (soundUri != null) {
            this.hasCustomSound = true;
            this.soundUri = soundUri;
        }
    }

    /**
     * Always turns lights on; nothing here turns them back off.
     */
    public void setLights(int lightColor, int lightOnMs, int lightOffMs) {
        this.hasLights = true;
        this.lightColor = lightColor;
        this.lightOnMs = lightOnMs;
        this.lightOffMs = lightOffMs;
    }
}
