/*
 * Static helpers for connectivity checks, app state, the saved login token, sharing, clipboard and
 * voice input, and push-service tags. They share no fields; their only shared state is private
 * preference files: "NESHAN" holds a ping flag written elsewhere, "LOGIN" holds the token, and
 * "ICONCACHE" queues icons to download. getLoginToken falls back to the device's Android ID, so
 * updateOneSignalTags and callers that send the token get a value even before login. restartApp
 * schedules a relaunch and then ends the process, so anything that must survive has to be written
 * synchronously first.
 */
package org.zenvevex.neshan.helpers;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import com.onesignal.OneSignal;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.helper.BitmapUtils2;
import org.zenvevex.neshan.tools.c.ApiClient;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.zurich.session.UserProfile;

public class AppHelper {

    /**
     * True only when the stored "ping_state" is exactly "online". A missing key reads as "" and
     * gives false, so this reflects the last ping result written elsewhere rather than the live
     * network.
     */
    public static boolean isOnline(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
        String pingState = preferences.getString("ping_state", "");
        return pingState.equals("online");
    }

    /**
     * Scans every interface the ConnectivityManager reports and returns true at the first one in
     * the CONNECTED state. A missing service or a null array gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo[] networks = manager.getAllNetworkInfo();
            if (networks != null) {
                for (NetworkInfo network : networks) {
                    if (network.getState() == NetworkInfo.State.CONNECTED)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks at the package of the top activity in the most recent task and returns false only when
     * it belongs to another app. An empty task list, or any exception such as a null service,
     * counts as being in the foreground.
     */
    public static boolean isAppInForeground(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List taskInfo = am.getRunningTasks(1);
            if (!taskInfo.isEmpty()) {
                ActivityManager.RunningTaskInfo info = (ActivityManager.RunningTaskInfo) taskInfo.get(0);
                ComponentName componentName = info.topActivity;
                if (!componentName.getPackageName().equals(context.getPackageName())) {
                    return false;
                }
            }
        } catch (Exception e) {
            return true;
        }
        return true;
    }

    /**
     * Uses PackageManager's NameNotFoundException as the "not installed" signal. Any other
     * exception is not caught and reaches the caller.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public static void saveLoginToken(Context context, String loginToken) {
        SharedPreferences.Editor loginEditor = context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE).edit();
        loginEditor.putString("loginToken", loginToken);
        loginEditor.apply();
    }

    /**
     * When no token has been saved, the Android ID is returned in its place. Callers therefore
     * never get the preference default of null unless the Android ID itself is null.
     */
    public static String getLoginToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        return preferences.getString("loginToken", getAndroidId(context));
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same fixed request code, so
     * repeated restarts leave a single alarm. RTC fires one second after now without waking the
     * device, and System.exit then kills the process so the alarm starts MainActivity in a fresh
     * one.
     */
    public static void restartApp(Context context) {
        PendingIntent intent = PendingIntent.getActivity(context, 1234567890, new Intent(context, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, intent);
        System.exit(0);
    }

    /**
     * Each ICONCACHE entry maps an icon name (the key) to a URL (the value). Every entry is
     * requested at once. A key is removed only after its stream decodes to a bitmap and is saved
     * as a PNG under cacheDir/icons/ with that name, so failed or undecodable downloads stay
     * queued for the next call. There is no error callback.
     */
    public static void downloadCachedIcons(final Context context) {
        SharedPreferences preferences = context.getSharedPreferences("ICONCACHE", Context.MODE_PRIVATE);
        for (final Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            ApiClient.requestStream(ApiClient.HttpMethod.GET, entry.getValue().toString(), null, new ApiClient.SuccessCallback<InputStream>() {
                @Override
                public void onSuccess(InputStream response) {
                    Bitmap bmp = BitmapFactory.decodeStream(response);
                    if (bmp == null)
                        return;
                    BitmapUtils2.saveAsPng(bmp, context.getCacheDir() + "/icons/", entry.getKey());
                    SharedPreferences.Editor editor = context.getSharedPreferences("ICONCACHE", Context.MODE_PRIVATE).edit();
                    editor.remove(entry.getKey());
                    editor.apply();
                }
            }, null);
        }
    }

    /**
     * Requests free-form dictation in fa-IR and shows hint as the prompt. The text arrives in the
     * activity's onActivityResult under requestCode. If no recognizer activity exists, a short
     * toast is shown instead.
     */
    public static void startVoiceRecognition(Activity activity, String hint, int requestCode) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR");

        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, hint);

        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "عدم پشتیبانی گفتار!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns silently when the target package is missing. Otherwise it asks the PackageManager
     * for every ACTION_SEND text handler and pins the intent to the first activity of that
     * package. The explicit component means the chooser offers only that target.
     */
    public static void shareToTelegram(Activity activity, String content) {
        final String TELEGRAM_PKG_NAME = "org.telegram.messenger";
        if (!isPackageInstalled(activity, TELEGRAM_PKG_NAME))
            return;

        Intent waIntent = new Intent(Intent.ACTION_SEND);
        waIntent.setType("text/plain");
        waIntent.putExtra(Intent.EXTRA_TEXT, content);

        PackageManager pm = activity.getPackageManager();
        final List<ResolveInfo> matches = pm.queryIntentActivities(waIntent, 0);
        for (final ResolveInfo info : matches) {
            if (info.activityInfo.packageName.equals(TELEGRAM_PKG_NAME)) {
                final ComponentName name = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                waIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                waIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                waIntent.setComponent(name);
                activity.startActivity(Intent.createChooser(waIntent, activity.getResources().getString(R.string.share)));
                break;
            }
        }
    }

    /**
     * Joins three string resources with blank lines between them and after the last: the message
     * formatted with the app name, the store line formatted with this package name, and a fixed
     * line.
     */
    public static void shareApp(Context context) {
        String text = "";
        text += String.format(context.getString(R.string.share_with_friends_message), context.getString(R.string.app_name));
        text += "\n\n";
        text += String.format(context.getString(R.string.share_with_friends_bazaar), context.getPackageName());
        text += "\n\n";
        text += context.getString(R.string.share_with_friends_telegram);
        text += "\n\n";
        shareText(context, text);
    }

    public static void shareText(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.share)));
    }

    /**
     * The label is used both for the ClipData and for the confirmation toast.
     */
    public static void copyToClipboard(Context context, String text, String label) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, label + " کپی شد", Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs only on Jelly Bean and above. It initialises the SDK on every call and then sends the
     * device ID, the login token and fixed debug and flavor tags. Profile tags are added only when
     * a profile instance exists; an unregistered user gets UserLvl -1.
     */
    public static void updateOneSignalTags(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            OneSignal.startInit(context).init();
            OneSignal.sendTag("uuid", getAndroidId(context));
            OneSignal.sendTag("token", getLoginToken(context));
            OneSignal.sendTag("debug", "false");
            OneSignal.sendTag("flavor", "shiraz");
            UserProfile profile = UserProfile.getInstance(context);
            if (profile != null) {
                int lvl = profile.isRegistered() ? profile.getUserLevel() : -1;
                OneSignal.sendTag("UserLvl", String.valueOf(lvl));
                OneSignal.sendTag("Score", String.valueOf(profile.getScore()));
                OneSignal.sendTag("PlayerID", String.valueOf(profile.getPlayerId()));
            }
        }
    }
}
