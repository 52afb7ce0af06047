/*
 * Reacts to a broadcast carrying a detected stop's X and Y and may show notification 50, asking
 * the user to review points near it. Users with a player id above 0 and a level above 1 first ask
 * the server for point errors at that spot. A non-empty list opens the review screen; otherwise a
 * local density count decides whether to open the submission screen. With no points nothing is
 * shown, and after a notification is shown the reminder time moves 60 hours ahead.
 */
package org.zenvevex.neshan.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.zenvevex.neshan.activities.SplashScreenActivity;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.helpers.NotificationHelper;
import org.zenvevex.neshan.odmatrix.OdMatrixStorage;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.tools.api.PointQueries;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.zurich.request.PointErrorsEntity;
import org.zenvevex.neshan.zurich.session.UserProfile;

public class StopDetectedApproveNotification extends BroadcastReceiver {


    public StopDetectedApproveNotification() {
        super();
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Missing extras read as 0.
        final double x = intent.getDoubleExtra("X", 0);
        final double y = intent.getDoubleExtra("Y", 0);
        UserProfile profile = UserProfile.getInstance(context);
        if (profile.getPlayerId() > 0 && profile.getUserLevel() > 1) {
            String token = AppHelper.getLoginToken(context);
            // Every outcome reaches showApproveNotification; a failed call or one with no body
            // passes null, which falls back to the density count.
            ApiFactory.getShirazService().getPointErrorsByLocation(token, x, y).enqueue(new Callback<ArrayList<PointErrorsEntity>>() {
                @Override
                public void onResponse(Call<ArrayList<PointErrorsEntity>> call, Response<ArrayList<PointErrorsEntity>> response) {
                    // Retrofit leaves the body null on a non-2xx reply, so such replies also use
                    // the density count.
                    if (response != null && response.body() != null) {
                        showApproveNotification(context, x, y, response.body());
                    } else {
                        showApproveNotification(context, x, y, null);
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<PointErrorsEntity>> call, Throwable t) {
                    t.printStackTrace();
                    showApproveNotification(context, x, y, null);
                }
            });
        } else {
            showApproveNotification(context, x, y, null);
        }
    }

    /**
     * points decides everything: the list size when the list has entries, otherwise the density
     * bundle's count, otherwise 0. Example: an empty list and a bundle with count 3 open
     * PointSubmissionActivity with that bundle's extras.
     */
    private void showApproveNotification(Context context, double x, double y, ArrayList<PointErrorsEntity> entityList) {
        boolean hasList = false;
        int points = 0;
        Bundle bundle = null;
        if (entityList != null && entityList.size() != 0) {
            hasList = true;
            points = entityList.size();
        } else {
            bundle = PointQueries.getDensityBundle(context, x, y);
            // A null or empty bundle leaves points at 0, so the else branch below runs only when
            // the bundle exists.
            if (bundle != null && bundle.size() > 0) {
                points = bundle.getInt("count");
            }
        }

        // With no points, no notification is shown and the reminder time stays as it was.
        if (points  > 0) {
            Intent result = new Intent(context, SplashScreenActivity.class);
            result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            result.putExtra("action", "open");
            if (hasList) {
                result.putParcelableArrayListExtra("entity_list", entityList);
                result.putExtra("target", "PointErrorReviewActivity");
            } else {
                result.putExtras(bundle);
                result.putExtra("target", "PointSubmissionActivity");
            }

            // Marks the launch as coming from this notification and passes the location on.
            result.putExtra("isStopDetectApprovePoint", true);
            result.putExtra("X", x);
            result.putExtra("Y", y);

            // Uses the same id 50, so the service cancels this notification and then moves the
            // reminder 30 days ahead.
            PendingIntent dismiss = NeshanNotificationService.ServiceAction.
                    approveTransparentPointDismiss.createPendingIntent(context, 50, null);
            NotificationCompat.Action action1 = new NotificationCompat.Action
                    (R.drawable.ic_action_close, context.getString(R.string.notification_not_show_till_some_hours), dismiss);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(result);
            // Request code 0 with FLAG_ONE_SHOT makes the open button fire once.
            PendingIntent openActivity = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Action action2 = new NotificationCompat.Action
                    (R.drawable.ic_action_done, context.getString(R.string.notification_open_review), openActivity);

            // Id 50 ties this notification to the cancel and dismiss handling in
            // NeshanNotificationService; setIntent sets the manual action, so
            // NotificationActionType returns result unchanged.
            NotificationHelper.showNotification(context, new NotificationBuilder
                    (context.getString(R.string.notification_transparent_approve_title),
                            context.getString(R.string.notification_transparent_approve_desc))
                    .addAction(action1)
                    .addAction(action2)
                    .setNotificationId(50)
                    .setSound(Uri.parse("android.intent.extra.ringtone.SHOW_SILENT"))
                    .setLights(R.color.theme_color, 350, 350)
                    .setIntent(result)
                    .setColor(60)
                    .build());
            // Runs only after a notification was shown.
            schedulePostpone(context);
        }
    }

    /**
     * Sets the dismissal time to now plus 60 hours: 08:00 on one day gives 20:00 two days later.
     * Pressing the dismiss button later overwrites this with 30 days.
     */
    private void schedulePostpone(Context context) {
        OdMatrixStorage storage = OdMatrixStorage.getInstance(context);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.HOUR, 60);
        storage.setDismissApproveTime(calendar.getTimeInMillis());
    }
}
