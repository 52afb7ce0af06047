/*
 * Handles taps on notification buttons on the IntentService worker thread. Each PendingIntent from
 * ServiceAction.createPendingIntent carries an action name, a notification id and an optional
 * bundle. onHandleIntent cancels that notification, then runs the matching step. Where-is steps
 * reload the session fields and make asynchronous API calls, some followed by a where-is
 * broadcast; other steps open an activity, start an APK install or push the approve reminder 30
 * days ahead.
 */
package org.zenvevex.neshan.notification;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.helpers.NotificationHelper;
import org.zenvevex.neshan.odmatrix.ODLocationService;
import org.zenvevex.neshan.odmatrix.OdMatrixStorage;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.zurich.request.ResponseAction;
import org.zenvevex.neshan.zurich.session.UserProfile;

public class NeshanNotificationService extends IntentService {

    /**
     * Key of the bundle that createPendingIntent stores and that every case reading playerId,
     * title or address unpacks.
     */
    private static String BUNDLE_EXTRA_KEY = "more";

    public NeshanNotificationService() {
        super("NeshanNotificationService");
    }

    /**
     * Filled by initSession and read by the where-is calls, so each call path runs initSession
     * first.
     */
    private String projectName;
    private String token;
    private int userId;

    @Override
    protected void onHandleIntent(Intent intent) {
        // The action must be the name of a ServiceAction constant; valueOf throws on any other
        // text and on null.
        ServiceAction action = ServiceAction.valueOf(intent.getAction());
        final int notificationId = intent.getIntExtra("notificationId", 0);
        // An id of 0 or below, including a missing extra, skips the cancel.
        if (notificationId > 0) NotificationHelper.cancelNotification(this, notificationId);

        if (notificationId == 50 && action == ServiceAction.cancel) {
            // transparent point approve notification canceled without any action => reschedule
            postponeReminder();
        }
        // cancel has no case, so for it only the cancel and reminder steps above run.
        switch (action) {
            case installUpdate:
                // Cases that read BUNDLE_EXTRA_KEY need the pending intent built with a non-null
                // bundle, because createPendingIntent leaves the extra out otherwise.
                installApk(intent.getBundleExtra(BUNDLE_EXTRA_KEY).getString("address"));
                break;
            case acceptWhereIS:
                respondWhereIs(intent.getBundleExtra(BUNDLE_EXTRA_KEY).getInt("playerId"), ResponseAction.Accept);
                // Accept, always and send broadcast the change; reject and no-send do not.
                notifyWhereIsChanged(this);
                break;
            case rejectWhereIs:
                respondWhereIs(intent.getBundleExtra(BUNDLE_EXTRA_KEY).getInt("playerId"), ResponseAction.Reject);
                break;
            case alwaysWhereIs:
                respondWhereIs(intent.getBundleExtra(BUNDLE_EXTRA_KEY).getInt("playerId"), ResponseAction.Always);
                notifyWhereIsChanged(this);
                break;
            case sendWhereIs:
                sendLocation(intent.getBundleExtra(BUNDLE_EXTRA_KEY).getInt("playerId"));
                notifyWhereIsChanged(this);
                break;
            case noSendWhereIs:
                reportNoSend(intent.getBundleExtra(BUNDLE_EXTRA_KEY).getInt("playerId"));
                break;
            case showWhereIs:
                showPerson(intent.getBundleExtra(BUNDLE_EXTRA_KEY).getInt("playerId"), intent.getBundleExtra(BUNDLE_EXTRA_KEY).getString("title"));
                break;
            case approveTransparentPointDismiss:
                // dismiss
                postponeReminder();
                break;
        }
    }

    /**
     * Opens MainActivity in a fresh task with the player id and title as extras; NEW_TASK is
     * required because a service is not an activity context.
     */
    private void showPerson(int playerId, String title) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        intent.putExtra("action", "showPerson");
        intent.putExtra("playerId", playerId);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    private void reportNoSend(int playerId) {
        initSession();
        // -1 marks location values as not available
        ApiFactory.getWhereisService().locate(userId, token, projectName, playerId,
                -1.0, -1.0, -1.0, -1L)
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        t.printStackTrace();
                    }
                });
    }

    /**
     * Sends the last stored location, and records the send time only after a 2xx reply.
     */
    private void sendLocation(final int playerId) {
        initSession();

        Location location = ODLocationService.loadLastLocation(this);
        // Longitude is passed before latitude in the locate arguments.
        ApiFactory.getWhereisService().locate(userId, token, projectName, playerId, location.getLongitude(),
                location.getLatitude(), location.getAccuracy(), location.getTime())
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        if (response != null && response.code() >= 200 && response.code() < 300) {
                            // Stores the time in milliseconds under send_ plus the player id, for
                            // example send_42, in the private WhereIs preferences; a later send
                            // overwrites it.
                            SharedPreferences.Editor editor = getSharedPreferences("WhereIs", MODE_PRIVATE).edit();
                            editor.putLong("send_" + playerId, System.currentTimeMillis());
                            editor.apply();
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        t.printStackTrace();
                    }
                });
    }

    /**
     * Sends the accept, reject or always answer; the reply is ignored, and failures are only
     * printed.
     */
    private void respondWhereIs(int playerId, ResponseAction action) {
        initSession();
        ApiFactory.getWhereisService().confirm(userId, token, projectName, playerId, action)
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        t.printStackTrace();
                    }
                });
    }

    /**
     * Reads the player id and login token again on each call, so a login change between
     * notifications is picked up.
     */
    private void initSession() {
        UserProfile profile = UserProfile.getInstance(this);
        userId = profile.getPlayerId();
        token = AppHelper.getLoginToken(this);
        projectName = "shiraz";
    }

    /**
     * Does nothing when the file is missing. Otherwise the file is shared through a content URI
     * under the package name plus .provider, with read permission granted to the installer.
     */
    private void installApk(String fileLocation) {
        File file = new File(fileLocation);
        if (file.exists()) {
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            Uri fileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
            installIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Required when an activity is started from a service context.
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(installIntent);
        }
    }

    /**
     * Stores now plus 30 days in milliseconds; Calendar rolls over month ends, so 20 January gives
     * 19 February.
     */
    private void postponeReminder() {
        OdMatrixStorage storage = OdMatrixStorage.getInstance(this);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DAY_OF_MONTH, 30);
        storage.setDismissApproveTime(calendar.getTimeInMillis());
    }

    public enum ServiceAction {
        installUpdate,
        acceptWhereIS,
        rejectWhereIs,
        alwaysWhereIs,
        sendWhereIs,
        noSendWhereIs,
        showWhereIs,
        approveTransparentPointDismiss,
        cancel;

        /**
         * The notification id is the request code and the action string keeps each action
         * distinct, so each notification's buttons keep their own extras. For the same
         * notification and action, FLAG_UPDATE_CURRENT replaces the extras of an earlier pending
         * intent.
         */
        public PendingIntent createPendingIntent(Context context, int notificationId, Bundle more) {
            Intent intent = new Intent(context, NeshanNotificationService.class);
            intent.putExtra("notificationId", notificationId);
            if (more != null) intent.putExtra(BUNDLE_EXTRA_KEY, more);
            // name() and toString() give the same text for this enum, so onHandleIntent's valueOf
            // reads it back.
            intent.setAction(this.toString());
            return PendingIntent.getService(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Sends an implicit broadcast with action where-is and no extras.
     */
    private static void notifyWhereIsChanged(Context context) {
        Intent intent = new Intent();
        intent.setAction("where-is");
        context.sendBroadcast(intent);
    }
}
