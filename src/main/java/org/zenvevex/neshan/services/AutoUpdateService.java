/*
 * Checks a remote version.json for a newer build and, when one is listed, fetches its APK into the
 * app's external downloads folder, checks it against the listed MD5, records it and posts a
 * notification offering to install it. onHandleIntent fetches and validates the JSON, then hands
 * it to downloadUpdate, which either reuses an earlier file or downloads a new one. saveUpdateInfo
 * runs only after an MD5 match, so the stored preferences and the notification point at a file
 * that passed the check.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.AppConfig;
import org.zenvevex.neshan.helper.FileUtils;
import org.zenvevex.neshan.helper.JsonUtils;
import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.helpers.NotificationHelper;
import org.zenvevex.neshan.notification.NeshanNotificationService;
import org.zenvevex.neshan.notification.NotificationBuilder;
import org.zenvevex.neshan.tools.c.ApiClient;
import org.zenvevex.neshan.traffic.shiraz.R;

public class AutoUpdateService extends IntentService {
    private String updateUrl = AppConfig.updateUrl;

    public AutoUpdateService() {
        super("AutoUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        updateUrl = AppConfig.updateUrl + "shiraz" + "/version.json";
        // Without a network connection the intent ends with no effect, and no retry is scheduled
        // here.
        if (AppHelper.isNetworkConnected(this))
            ApiClient.requestStream(ApiClient.HttpMethod.GET, updateUrl, null, new ApiClient.SuccessCallback<InputStream>() {
                @Override
                public void onSuccess(InputStream result) {
                    try {
                        String jsonString = StringUtils.readStream(result);
                        if (StringUtils.hasText(jsonString)) {
                            JSONObject resultJson = new JSONObject(jsonString);
                            // All six keys must be present, so a JSON missing any of them is
                            // ignored rather than partly applied; the getInt and getString calls
                            // in downloadUpdate rely on this check. Read and parse errors are only
                            // printed.
                            if (JsonUtils.hasKeys(resultJson, "version", "url", "type", "message", "title", "md5")) {
                                downloadUpdate(resultJson);
                            }
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, null);
    }

    protected void downloadUpdate(JSONObject json) throws IOException, JSONException {
        int version = json.getInt("version");
        URL url = new URL(json.getString("url"));
        String type = json.getString("type");
        String message = json.getString("message");
        String title = json.getString("title");
        String md5 = json.getString("md5");
        // Only versions above 15 are handled; any other number, including 15 itself, ends the
        // method with no effect.
        if (version > 15) {
            URLConnection connection = url.openConnection();
            connection.connect();

            // The file name carries the version: package "a.b" and version 17 give "a.b.17.apk".
            // Each version therefore gets its own file, and a rerun for the same version finds it.
            String dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" + getPackageName() + "." + version + ".apk";
            File file = new File(dir);
            if (file.exists()) {
                // A file left by an earlier run is reused only if its MD5 matches. A mismatch
                // means a partial or different file, so it is deleted and downloaded again.
                if (FileUtils.checkMd5(md5, file)) {
                    saveUpdateInfo(version, type, message, title, dir, md5);
                    return;
                } else {
                    file.delete();
                }
            }

            // download the file
            InputStream input = new BufferedInputStream(connection.getInputStream());
            OutputStream output = null;
            try {
                output = new FileOutputStream(dir);

                byte data[] = new byte[8192];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
            } finally {
                if (output != null) {
                    output.close();
                }
                input.close();
            }

            // The finished file is checked again. A transfer that ended early fails the MD5 test
            // and is deleted, so nothing is recorded for it.
            file = new File(dir);
            if (file.exists() && FileUtils.checkMd5(md5, file)) {
                saveUpdateInfo(version, type, message, title, dir, md5);
            } else {
                file.delete();
            }
        }
    }

    private void saveUpdateInfo(int version, String type, String message, String title, String dir, String md5) {
        // Everything the install step needs goes into the private "UPDATE" preferences. The file
        // path is stored under "address", the same key used in the notification extras below.
        SharedPreferences.Editor editor = getSharedPreferences("UPDATE", Context.MODE_PRIVATE).edit();
        editor.putInt("version", version);
        editor.putString("message", message);
        editor.putString("title", title);
        editor.putString("type", type);
        editor.putString("address", dir);
        editor.putString("md5", md5);
        editor.apply();
        // The saved update is offered in a notification whose action installs it.
        Bundle more = new Bundle();
        more.putString("address", dir);
        // The version is passed both as the notification id and as the request code of the install
        // pending intent.
        NotificationHelper.showNotification(this, new NotificationBuilder(title, message).setNotificationId(version)
                .addAction(new NotificationCompat.Action(R.drawable.ic_done_white_24dp, getString(R.string.update_app),
                        NeshanNotificationService.ServiceAction.installUpdate.createPendingIntent(this, version, more))).build());
    }
}
