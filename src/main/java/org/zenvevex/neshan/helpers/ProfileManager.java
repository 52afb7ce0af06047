/*
 * Profile helpers: checks on the cached UserProfile, a cancellable profile download, and a full
 * logout. loadProfile shows a progress dialog and requests the profile through ApiClient. It uses
 * the static cancelled flag, reset at each call, to decide on the UI thread whether to open the
 * result. logout flushes pending jobs, wipes the stored state and restarts the process through
 * AppHelper.
 */
package org.zenvevex.neshan.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.zenvevex.neshan.helper.FileUtils;
import org.zenvevex.neshan.services.JobSendingService;
import org.zenvevex.neshan.tools.c.ApiClient;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.zurich.job.JobManager;
import org.zenvevex.neshan.zurich.session.UserProfile;

public class ProfileManager {

    /**
     * Shared by every loadProfile call. A new call resets it, so only the latest dialog's cancel
     * state is kept.
     */
    private static boolean cancelled;

    /**
     * A profile counts as present when its full name is non-empty.
     */
    public static boolean hasProfile(Context context) {
        UserProfile profile = UserProfile.getInstance(context);
        return !profile.getFullName().equals("");
    }

    /**
     * Level 1 or above counts as an active player.
     */
    public static boolean isActivePlayer(Context context) {
        UserProfile profile = UserProfile.getInstance(context);
        return (profile.getUserLevel() >= 1);
    }

    /**
     * context must be an Activity, because both callbacks cast it to post their work to the UI
     * thread. The cancel button and a back press both reach onCancel, which sets the flag. A
     * response that arrives later then only dismisses the dialog. Errors just close the dialog,
     * with no message.
     */
    public static void loadProfile(final Context context, int playerId) {
        cancelled = false;
        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(context.getString(R.string.loading_profile_title));
        dialog.setMessage(context.getString(R.string.loading_profile_message));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled = true;
            }
        });

        dialog.show();

        Map<String, String> params = buildProfileParams(context, playerId);
        ApiClient.requestJson(params, new ApiClient.SuccessCallback<JSONObject>() {
            @Override
            public void onSuccess(final JSONObject object) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled)
                            ActivityNavigator.openProfile(context, object.toString());
                        dialog.dismiss();
                    }
                });
            }
        }, new ApiClient.ErrorCallback() {
            @Override
            public void onError(Exception ex) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * The uuid sent is the login token, which is the Android ID before login.
     */
    private static Map<String, String> buildProfileParams(Context context, int playerId) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV7");
        params.put("method", "profile");
        params.put("uuid", AppHelper.getLoginToken(context));
        params.put("resName", "res");
        params.put("playerId", String.valueOf(playerId));
        return params;
    }

    /**
     * commit writes each preference file synchronously. This matters because restartApp ends the
     * process with System.exit, which could drop edits still queued by apply.
     */
    @SuppressLint("CommitPrefEdits")
    public static void logout(Context context) {
        try {
            // Pending jobs are started and given 1.5 seconds before JobSendingService is stopped
            // and the stored data is cleared.
            JobManager.getInstance(context).runPendingJobs();
            Thread.sleep(1500);
        } catch (Exception e) {
            e.printStackTrace();
        }
        context.stopService(new Intent(context, JobSendingService.class));
        FileUtils.clearCache(context);
        context.getSharedPreferences("ROUTING_OPTION", Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("MESSAGE", Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("DATABASE", Context.MODE_PRIVATE).edit().clear().commit();
        UserProfile.getInstance(context).clear();
        // Written after NESHAN is cleared, so app_version 15 is the only key that survives the
        // logout.
        context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putInt("app_version", 15).commit();
        AppHelper.restartApp(context);
    }
}
