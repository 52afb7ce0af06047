/*
 * Sends device and app details to the server in a "getInfo" request: model, Android release,
 * display metrics, a fixed version string and the active flag. No callbacks are passed, so the
 * reply and any error are ignored.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.tools.c.ApiClient;

public class UserInfoService extends IntentService {
    private boolean isActive;

    public UserInfoService() {
        super("UserInfoService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // If the intent has no extras, the exception is printed and isActive keeps its
            // previous value. That is false on a new instance, or the value from an earlier intent
            // handled by the same instance.
            isActive = intent.getExtras().getBoolean("is_active");
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendUserInfo();
    }

    private void sendUserInfo() {
        ApiClient.requestJson(buildUserInfoParams(), null, null);
    }

    private Map<String, String> buildUserInfoParams() {
        Map<String, String> params = new HashMap<>();
        params.put("module", "NativeV4");
        params.put("method", "getInfo");
        params.put("resName", "res");
        params.put("uuid", AppHelper.getAndroidId(this));
        params.put("uuid", AppHelper.getLoginToken(this));
        params.put("model", Build.MODEL);
        params.put("version", "15");
        params.put("android", Build.VERSION.RELEASE);
        params.put("screen", "" + getResources().getDisplayMetrics());
        params.put("is_active", "" + isActive);
        return params;
    }
}
