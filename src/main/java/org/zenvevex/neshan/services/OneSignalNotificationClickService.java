/*
 * Handles a tap on a pushed notification: it reports the open to the server, then starts the
 * screen chosen by the notification's action. The intent must carry "action", "uri" and
 * "notification_id" extras. The report is sent before the action is resolved, so it goes out even
 * if resolving fails.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.onesignal.OneSignal;

import java.util.HashMap;
import java.util.Map;

import org.zenvevex.neshan.AppConfig;
import org.zenvevex.neshan.notification.NotificationActionType;
import org.zenvevex.neshan.tools.c.ApiClient;

public class OneSignalNotificationClickService extends IntentService {
    public OneSignalNotificationClickService() {
        super("");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getExtras().getString("action");
        String uri = intent.getExtras().getString("uri");
        String notificationId = intent.getExtras().getString("notification_id");
        reportOpened(getBaseContext(), notificationId);
        // valueOf throws for an action name that is not in NotificationActionType, and a null
        // result from createIntent means no screen is opened. NEW_TASK is needed because the
        // activity is started from a service context.
        Intent activityIntent = NotificationActionType.valueOf(action).createIntent(getBaseContext(), uri);
        if (activityIntent != null) {
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(activityIntent);
        }
    }

    private void reportOpened(Context context, String notificationId) {
        ApiClient.post(AppConfig.oneSignalUrl + notificationId, buildReportParams(context), null, null);
    }

    private Map<String, String> buildReportParams(Context context) {
        Map<String, String> params = new HashMap<>();
        // Both ids come from the OneSignal preferences file and are null when absent.
        params.put("module", getOneSignalPrefs(context).getString("GT_APP_ID", null));
        params.put("player_id", getOneSignalPrefs(context).getString("GT_PLAYER_ID", null));
        params.put("opened", "true");
        return params;
    }

    private SharedPreferences getOneSignalPrefs(Context context) {
        // Mode 0 is MODE_PRIVATE, and the file name is OneSignal's simple class name, "OneSignal".
        return context.getSharedPreferences(OneSignal.class.getSimpleName(), 0);
    }
}
