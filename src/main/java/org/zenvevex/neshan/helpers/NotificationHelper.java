/*
 * Builds and posts a notification from a NotificationData through a chain of three steps.
 * fetchBigPicture downloads the big image, fetchSmallIcon downloads the large icon, and
 * buildAndNotify assembles and posts the result. Each download step hands its bitmap forward
 * through ApiClient callbacks, so the notification is posted from whichever callback finishes
 * last. buildAndNotify picks a style from data.priority, downgrading it when images or API level
 * don't allow it. It then posts under data.notificationId and can schedule an alarm that later
 * cancels the same ID.
 */
package org.zenvevex.neshan.helpers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.io.InputStream;

import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.notification.NeshanNotificationService;
import org.zenvevex.neshan.notification.NotificationActionType;
import org.zenvevex.neshan.notification.NotificationData;
import org.zenvevex.neshan.notification.NotificationModel;
import org.zenvevex.neshan.services.OneSignalNotificationClickService;
import org.zenvevex.neshan.tools.c.ApiClient;
import org.zenvevex.neshan.traffic.shiraz.R;

public class NotificationHelper {

    public static void showNotification(Context context, NotificationData data) {
        fetchBigPicture(context, data);
    }

    /**
     * The image URL is taken from data.ticker. A failed request substitutes the bg_headerback
     * drawable, and an empty URL passes null. A response that doesn't decode also yields null,
     * which later downgrades the big-image and custom styles.
     */
    private static void fetchBigPicture(final Context context, final NotificationData data) {
        if (StringUtils.hasText(data.ticker)) {
            ApiClient.requestStream(ApiClient.HttpMethod.GET, data.ticker, null, new ApiClient.SuccessCallback<InputStream>() {
                @Override
                public void onSuccess(InputStream response) {
                    Bitmap bitmap = BitmapFactory.decodeStream(response);
                    fetchSmallIcon(context, data, bitmap);
                }
            }, new ApiClient.ErrorCallback() {
                @Override
                public void onError(Exception ex) {
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_headerback);
                    fetchSmallIcon(context, data, bitmap);
                }
            });
        } else {
            fetchSmallIcon(context, data, null);
        }
    }

    /**
     * The icon URL comes from data.largeIconText. On error the launcher icon is used; with no URL
     * the bitmap already in data.largeIcon is passed on unchanged.
     */
    private static void fetchSmallIcon(final Context context, final NotificationData data, final Bitmap bigPicture) {
        if (StringUtils.hasText(data.largeIconText)) {
            ApiClient.requestStream(ApiClient.HttpMethod.GET, data.largeIconText, null, new ApiClient.SuccessCallback<InputStream>() {
                @Override
                public void onSuccess(InputStream response) {
                    Bitmap bitmap = BitmapFactory.decodeStream(response);
                    buildAndNotify(context, data, bigPicture, bitmap);
                }
            }, new ApiClient.ErrorCallback() {
                @Override
                public void onError(Exception ex) {
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                    buildAndNotify(context, data, bigPicture, bitmap);
                }
            });
        } else {
            buildAndNotify(context, data, bigPicture, data.largeIcon);
        }
    }

    private static void buildAndNotify(Context context, NotificationData data, Bitmap bigPicture, Bitmap largeIcon) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pendingIntent;

        // Without a channelId the action type builds its own pending intent. Otherwise the tap is
        // routed to OneSignalNotificationClickService with the action, its URI and the channel ID
        // as extras.
        if (data.channelId == null) {
            pendingIntent = data.action.createPendingIntent(context, data);
        } else {
            Intent intent = new Intent(context, OneSignalNotificationClickService.class);
            intent.putExtra("action", data.action.toString());
            intent.putExtra("uri", data.actionData);
            intent.putExtra("notification_id", data.channelId);
            // With FLAG_NO_CREATE, getService returns an existing matching intent or null, so a
            // push whose action is none gets no new tap intent. FLAG_ONE_SHOT makes a real action
            // usable only once.
            int flag = data.action != NotificationActionType.none ? PendingIntent.FLAG_ONE_SHOT : PendingIntent.FLAG_NO_CREATE;
            // Each push's own request code keeps Android from handing back another push's intent.
            pendingIntent = PendingIntent.getService(context, data.notificationId, intent, flag);
        }

        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setContentTitle((CharSequence) data.title).setContentText(data.text).setContentIntent(pendingIntent).setSound(notificationSound).setAutoCancel(true);

        if (largeIcon != null)
            builder.setLargeIcon(largeIcon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setSmallIcon(R.drawable.ic_notification);
        else
            builder.setSmallIcon(R.mipmap.ic_launcher);

        Notification notification = null;

        // The downgrades run in order, and later ones see earlier results. For example, custom on
        // API 15 becomes bigimage, and then becomes normal if bigPicture is null. Custom on API 16
        // with either bitmap missing becomes normal. The chosen value is written back into
        // data.priority.
        if (data.priority == NotificationModel.custom && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            data.priority = NotificationModel.bigimage;

        if (data.priority == NotificationModel.custom && (bigPicture == null || largeIcon == null)) {
            data.priority = NotificationModel.normal;
        }

        if (data.priority == NotificationModel.bigimage && bigPicture == null)
            data.priority = NotificationModel.normal;

        for (NotificationCompat.Action action : data.actions) {
            builder.addAction(action);
        }

        if (data.hasCustomSound)
            builder.setSound(data.soundUri);

        if (data.hasLights)
            builder.setLights(data.lightColor, data.lightOnMs, data.lightOffMs);

        // A vibration pattern is applied only to ongoing notifications.
        if (data.ongoing)
            builder.setVibrate(data.vibratePattern);

        if (data.priority == NotificationModel.bigtext) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(data.title);
            bigTextStyle.bigText(data.text);
            builder.setStyle(bigTextStyle);
            notification = builder.build();
        } else if (data.priority == NotificationModel.bigimage) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.setBigContentTitle(data.title);
            bigPictureStyle.bigPicture(bigPicture);
            bigPictureStyle.setSummaryText(data.text);
            builder.setStyle(bigPictureStyle);
            notification = builder.build();
        } else if (data.priority == NotificationModel.custom && data.contentView != null) {
            notification = builder.build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                notification.bigContentView = data.contentView;
        } else if (data.priority == NotificationModel.custom) {
            // Fills the notification_custom layout with the title, text, icon and background
            // image. titleColor and textColor must be strings Color.parseColor accepts, or it
            // throws IllegalArgumentException before anything is posted.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_custom);
            remoteViews.setTextViewText(R.id.tvTitle, data.title);
            remoteViews.setTextColor(R.id.tvTitle, Color.parseColor(data.titleColor));
            remoteViews.setTextViewText(R.id.tvContent, data.text);
            remoteViews.setTextColor(R.id.tvContent, Color.parseColor(data.textColor));
            remoteViews.setImageViewBitmap(R.id.ivIcon, largeIcon);
            remoteViews.setImageViewBitmap(R.id.ivBackground, bigPicture);
            notification = builder.build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                notification.bigContentView = remoteViews;
        }

        // Covers normal priority and any value not matched above.
        if (notification == null)
            notification = builder.build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(data.notificationId, notification);

        // data.color is read here as a lifetime in minutes. Only positive values schedule an
        // automatic cancel.
        if (data.color > 0) {
            scheduleNotificationCancel(context, data.color, data.notificationId);
        }
    }

    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * On KitKat and above, for minutes = 5 the window opens at now + 290000 ms and closes 20000 ms
     * later. Older versions use an exact alarm at now + 300000 ms. The notification ID is passed
     * to the cancel action so it removes the same notification.
     */
    private static void scheduleNotificationCancel(Context context, int minutes, int notificationId) {
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long currentTimeMillis = System.currentTimeMillis();
        PendingIntent pendingIntent =
                NeshanNotificationService.ServiceAction.cancel.createPendingIntent(context, notificationId, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            // window of 20 seconds centred on the requested delay
            alarm.setWindow(AlarmManager.RTC_WAKEUP,
                    (minutes * 60 - 10) * 1000 + currentTimeMillis, 20 * 1000, pendingIntent);
        else
            alarm.set(AlarmManager.RTC_WAKEUP, (minutes * 60 * 1000) + currentTimeMillis, pendingIntent);
    }
}
