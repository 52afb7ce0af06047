package org.zenvevex.neshan.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import retrofit2.Call;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.helper.JsonUtils;
import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.helpers.WhereIsStore;
import org.zenvevex.neshan.odmatrix.ODLocationService;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.zurich.session.UserProfile;

public class NotificationFactory {

    /**
     * Builds display data from a pushed or stored JSON message. Returns null when no branch
     * matches, the "type" value is unknown, or any read or enum lookup throws, since every
     * exception is caught here.
     */
    public static NotificationData parseNotification(Context contenxt, JSONObject json) {
        NotificationData data = null;
        try {

            // The full key set must be present. A message carrying both key sets takes this
            // branch, so the order of the checks decides which layout is used.
            if (JsonUtils.hasKeys(json, "title", "comment", "action", "uri", "model",
                    "shown", "date", "r", "x", "y", "silent", "cancel_time")) {
                // An unknown "action" or "model" name makes valueOf throw, and the method then
                // returns null instead of a partial notification.
                NotificationBuilder builder = new NotificationBuilder(json.getString("title"), json.getString("comment"))
                        .setActionWithData(NotificationActionType.valueOf(json.getString("action")), json.getString("uri"))
                        .setPriority(NotificationModel.valueOf(json.getString("model")))
                        .setShowTimestamp(json.getInt("shown") == 1)
                        .setSubText(json.getString("date"))
                        .setLocation(json.getDouble("r"), json.getDouble("x"), json.getDouble("y"))
                        .setExtras(json)
                        .setSound(json.getInt("silent") == 1 ? Uri.parse("android.intent.extra.ringtone.SHOW_SILENT") : null)
                        .setColor(json.getInt("cancel_time"));
                // setExtras keeps the whole source JSON, which NotificationStore later writes back
                // and feeds through this method again.
                data = builder.build();

            } else if (JsonUtils.hasKeys(json, "title", "comment", "action", "uri", "model",
                    "shown", "title_text_color", "comment_text_color", "date", "large_icon_url",
                    "background_url", "r", "x", "y")) {
                // This branch has no bitmap yet, so only the large-icon URL is passed on.
                NotificationBuilder builder = new NotificationBuilder(json.getString("title"), json.getString("comment"))
                        .setActionWithData(NotificationActionType.valueOf(json.getString("action")), json.getString("uri"))
                        .setPriority(NotificationModel.valueOf(json.getString("model")))
                        .setShowTimestamp(json.getInt("shown") == 1)
                        .setColors(json.getString("title_text_color"), json.getString("comment_text_color"))
                        .setSubText(json.getString("date"))
                        .setLargeIcon((Bitmap) null, json.getString("large_icon_url"))
                        .setTicker(json.getString("background_url"))
                        .setLocation(json.getDouble("r"), json.getDouble("x"), json.getDouble("y"))
                        .setExtras(json);
                data = builder.build();

            } else if (JsonUtils.hasKeys(json, "type")) {
                String type = json.getString("type");
                // Each handler may return null, for example when its own required keys are missing
                // or no prompt is wanted, so callers must expect null.
                switch (type) {
                    case "confirm":
                        data = handleConfirm(contenxt, json);
                        break;
                    case "getLocation":
                        data = handleGetLocation(contenxt, json);
                        break;
                    case "add":
                        data = createAddNotification(contenxt, json);
                        break;
                    case "location":
                        data = createLocationNotification(contenxt, json);
                        break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Handles a reply to a location request. The location is stored whenever "time" is positive,
     * even when "notify" is false and no notification is returned.
     */
    private static NotificationData createLocationNotification(Context contenxt, JSONObject json) throws JSONException {
        NotificationData data = null;
        if (JsonUtils.hasKeys(json, "playerId", "name", "notify", "lng", "lat", "accuracy", "time")) {
            int playerId = json.getInt("playerId");
            String nameValue = json.getString("name");
            Boolean notify = json.getBoolean("notify");
            double lngValue = json.getDouble("lng");
            double latValue = json.getDouble("lat");
            int accuracy = json.getInt("accuracy");
            long timeLong = json.getLong("time");
            if (timeLong > 0) {
                saveLocation(contenxt, playerId, lngValue, latValue, accuracy, timeLong);
            }
            if (notify) {
                // A positive time means the other player shared a location; otherwise the request was declined
                if (timeLong > 0) {
                    String title = nameValue + " \u0645\u0648\u0642\u0639\u06cc\u062a \u062e\u0648\u062f \u0631\u0627 \u0627\u0639\u0644\u0627\u0645 \u06a9\u0631\u062f";
                    String message = "\u0628\u0631\u0627\u06cc \u062f\u06cc\u062f\u0646 \u0645\u06a9\u0627\u0646 \u0648\u06cc \u0631\u0648\u06cc \u0646\u0642\u0634\u0647 \u06af\u0632\u06cc\u0646\u0647 \u0645\u0634\u0627\u0647\u062f\u0647 \u0631\u0627 \u06a9\u0644\u06cc\u06a9 \u06a9\u0646\u06cc\u062f";
                    // The 8000 + playerId id is also used by the add and getLocation prompts, so a
                    // newer message for the same player replaces the older one.
                    int notificationId = 8000 + playerId;
                    Bundle bundle = new Bundle();
                    bundle.putInt("playerId", playerId);
                    bundle.putString("title", nameValue);

                    // The broadcast goes out before the notification is built, so listeners see
                    // the new stored entry even if building later fails.
                    sendWhereIsBroadcast(contenxt);

                    data = new NotificationBuilder(title, message)
                            .setAction(NotificationActionType.none)
                            .setNotificationId(notificationId)
                            .addAction(new NotificationCompat.Action(R.drawable.ic_eye_white_24dp, "\u0645\u0634\u0627\u0647\u062f\u0647", NeshanNotificationService.ServiceAction.showWhereIs.createPendingIntent(contenxt, notificationId, bundle)))
                            .build();
                } else {
                    String title = "\u0646\u062a\u06cc\u062c\u0647 \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0622\u06af\u0627\u0647\u06cc \u0627\u0632 \u0645\u06a9\u0627\u0646 " + nameValue;
                    String message = nameValue + " \u0627\u06cc\u0646 \u0627\u062c\u0627\u0632\u0647 \u0631\u0627 \u0628\u0647 \u0634\u0645\u0627 \u0646\u062f\u0627\u062f.";

                    Bundle bundle = new Bundle();
                    bundle.putInt("playerId", playerId);
                    // This uses the same 8000 + playerId id as the shared-location case.
                    data = new NotificationBuilder(title, message)
                            .setAction(NotificationActionType.none)
                            .setNotificationId(playerId + 8000)
                            .build();
                }
            }
        }
        return data;
    }


    /**
     * Writes one entry per player, so failures are only logged and never stop the notification
     * from being built.
     */
    private static void saveLocation(Context context, int playerId, double lngValue, double latValue, int accuracy, long timeLong) {
        try {

            JSONObject object = new JSONObject();
            object.put("playerId", playerId);
            object.put("lng", lngValue);
            object.put("lat", latValue);
            object.put("accuracy", accuracy);
            object.put("time", timeLong);

            WhereIsStore.getInstance(context).saveEntry(playerId, object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The location service is started before the key check, so it runs even for malformed
     * messages.
     */
    private static NotificationData handleGetLocation(final Context contenxt, JSONObject json) throws JSONException {
        NotificationData data = null;
        ODLocationService.start(contenxt);
        if (JsonUtils.hasKeys(json, "playerId", "name", "notify")) {
            int playerId = json.getInt("playerId");
            String nameValue = json.getString("name");
            Boolean notify = json.getBoolean("notify");
            if (notify) {

                String title = nameValue + " \u0645\u06cc\u200c\u062e\u0648\u0627\u062f \u0628\u062f\u0648\u0646\u0647 \u0627\u0644\u0627\u0646 \u06a9\u062c\u0627\u06cc\u06cc\u061f";
                String message = "\u0622\u06cc\u0627 \u0628\u0647 \u0648\u06cc \u0627\u062c\u0627\u0632\u0647 \u0645\u06cc\u200c\u062f\u0647\u06cc\u062f\u061f";
                int notificationId = 8000 + playerId;
                Bundle bundle = new Bundle();
                bundle.putInt("playerId", playerId);


                data = new NotificationBuilder(title, message)
                        .setAction(NotificationActionType.none)
                        .setNotificationId(notificationId)
                        .addAction(new NotificationCompat.Action(R.drawable.ic_close_white_24dp, "\u0641\u0639\u0644\u0627 \u0646\u0647", NeshanNotificationService.ServiceAction.noSendWhereIs.createPendingIntent(contenxt, notificationId, bundle)))
                        .addAction(new NotificationCompat.Action(R.drawable.ic_done_white_24dp, "\u0628\u0644\u0647", NeshanNotificationService.ServiceAction.sendWhereIs.createPendingIntent(contenxt, notificationId, bundle)))
                        .build();

            } else {
                // No prompt requested: send the last known location right away
                final Location loc = ODLocationService.loadLastLocation(contenxt);

                // The request is asynchronous, so this method returns before the send finishes.
                ApiFactory.getWhereisService().locate(UserProfile.getInstance(contenxt).getPlayerId(), AppHelper.getLoginToken(contenxt), "shiraz", playerId, loc.getLongitude(), loc.getLatitude(), loc.getAccuracy(), loc.getTime())
                        .enqueue(new retrofit2.Callback<Void>() {
                            @Override
                            public void onResponse(Call<Void> call, Response<Void> response) {
                                // "send_all" gets the current time only when code() is in the range
                                // 200 to 299. Other responses and failures leave it unchanged.
                                if (response != null && response.code() >= 200 && response.code() < 300) {
                                    SharedPreferences sharedPreferences = contenxt.getSharedPreferences("WhereIs", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putLong("send_all", System.currentTimeMillis());
                                    editor.apply();
                                }
                            }

                            @Override
                            public void onFailure(Call<Void> call, Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        });
            }
        }
        return data;
    }

    /**
     * "mode" is lowercased, so "ACCEPT" matches "accept". Any other mode leaves message null, and
     * then no notification is created.
     */
    private static NotificationData handleConfirm(Context contenxt, JSONObject json) throws JSONException {
        NotificationData data = null;
        if (JsonUtils.hasKeys(json, "playerId", "name", "mode")) {
            String title = "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u062f\u0646\u0628\u0627\u0644 \u06a9\u0631\u062f\u0646";
            String message = null;
            String nameValue = json.getString("name");
            String mode = json.getString("mode").toLowerCase();
            switch (mode) {
                case "accept":
                    message = nameValue + " \u0628\u0627 \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0634\u0645\u0627 \u0645\u0648\u0627\u0641\u0642\u062a \u06a9\u0631\u062f";
                    // Only accept and always fire the where-is broadcast. Reject just informs.
                    sendWhereIsBroadcast(contenxt);
                    break;
                case "reject":
                    message = "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0634\u0645\u0627 \u0631\u062f \u0634\u062f";
                    break;
                case "always":
                    message = nameValue + " \u0628\u0627 \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0634\u0645\u0627 \u0628\u0647 \u0635\u0648\u0631\u062a \u062f\u0627\u06cc\u0645\u06cc \u0645\u0648\u0627\u0641\u0642\u062a \u06a9\u0631\u062f";
                    sendWhereIsBroadcast(contenxt);
                    break;
            }

            if (StringUtils.hasText(message)) {
                data = new NotificationBuilder(title, message)
                        .setAction(NotificationActionType.none)
                        .build();
            }

        }
        return data;
    }

    /**
     * All three actions share one id and one bundle, so the service can tell which player was
     * answered and clear that single notification.
     */
    private static NotificationData createAddNotification(Context contenxt, JSONObject json) throws JSONException {

        NotificationData data = null;

        if (JsonUtils.hasKeys(json, "playerId", "name")) {
            int playerId = json.getInt("playerId");
            String nameValue = json.getString("name");

            String title = nameValue + " \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u062f\u0646\u0628\u0627\u0644 \u06a9\u0631\u062f\u0646 \u0634\u0645\u0627 \u0631\u0627 \u062f\u0627\u0631\u062f";
            String message = "\u0622\u06cc\u0627 \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u0627\u0648 \u0631\u0627 \u062a\u0627\u06cc\u06cc\u062f \u0645\u06cc\u200c\u06a9\u0646\u06cc\u062f\u061f";
            int notificationId = 8000 + playerId;
            Bundle bundle = new Bundle();
            bundle.putInt("playerId", playerId);


            data = new NotificationBuilder(title, message)
                    .setAction(NotificationActionType.none)
                    .setNotificationId(notificationId)
                    .addAction(new NotificationCompat.Action(R.drawable.ic_close_white_24dp, "\u06a9\u0644\u0627\u060c \u0646\u0647!", NeshanNotificationService.ServiceAction.rejectWhereIs.createPendingIntent(contenxt, notificationId, bundle)))
                    .addAction(new NotificationCompat.Action(R.drawable.ic_done_white_24dp, "\u0647\u0631\u0628\u0627\u0631 \u0628\u067e\u0631\u0633", NeshanNotificationService.ServiceAction.acceptWhereIS.createPendingIntent(contenxt, notificationId, bundle)))
                    .addAction(new NotificationCompat.Action(R.drawable.ic_done_all_white_24dp, "\u0647\u0645\u06cc\u0634\u0647\u060c \u0622\u0631\u0647", NeshanNotificationService.ServiceAction.alwaysWhereIs.createPendingIntent(contenxt, notificationId, bundle)))
                    .build();

        }

        return data;
    }

    /**
     * This is a bare broadcast with only the "where-is" action and no extras. Receivers have to
     * reload their own state.
     */
    private static void sendWhereIsBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction("where-is");
        context.sendBroadcast(intent);
    }

    /**
     * Map keys must be millisecond timestamps in decimal. A key that is not a number, or a value
     * that is not JSON, skips only that entry.
     */
    public static List<NotificationData> loadNotifications(Context context, Map<String, ?> entries) {
        List<NotificationData> feeds = new ArrayList<>();
        for (Map.Entry<String, ?> entry : entries.entrySet()) {
            try {
                JSONObject jsonObject = new JSONObject(entry.getValue().toString());
                // Reparsing uses parseNotification, so stored entries with a "type" key run that
                // handler's side effects again.
                NotificationData notificationData = NotificationFactory.parseNotification(context, jsonObject);
                if (notificationData != null) {
                    // The key is copied into timestamp so that removeMessage can find the same
                    // entry later.
                    notificationData.timestamp = Long.parseLong(entry.getKey());
                    feeds.add(notificationData);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return feeds;
    }
}
