/*
 * Pings the server and records the result in the "NESHAN" preferences. On success it stores the
 * returned status under "ping_state" and the time under "ping_time"; on error it stores "offline".
 * onHandleIntent only starts a thread that calls sendPing, and other code can call sendPing
 * directly with any Context.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.tools.c.ApiClient;

public class PingService extends IntentService {
    public PingService() {
        super("PingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendPing(PingService.this);
            }
        });
        thread.start();
    }

    public static void sendPing(final Context context) {
        ApiClient.requestJson(buildPingParams(), new ApiClient.SuccessCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // The status is read from the "res" object, the same name sent as resName in
                // buildPingParams. A reply without it throws JSONException before apply, so
                // nothing is saved.
                SharedPreferences.Editor editor = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit();
                try {
                    editor.putString("ping_state", result.getJSONObject("res").getString("data"));
                    editor.putLong("ping_time",System.currentTimeMillis());
                    editor.apply();
                    Log.d("Ping status:","Ping : " + result.getJSONObject("res").getString("data"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new ApiClient.ErrorCallback() {
            @Override
            public void onError(Exception exception) {
                // Only the state is set on error, so ping_time keeps the time of the last
                // successful ping.
                SharedPreferences.Editor editor = context.getSharedPreferences("NESHAN",Context.MODE_PRIVATE).edit();
                editor.putString("ping_state","offline");
                editor.apply();

                Log.e("Ping error:","Ping : " + exception.getMessage());
            }
        });
    }

    public static Map<String, String> buildPingParams() {
        Map<String, String> params = new HashMap<>();
        params.put("module", "NativeV4");
        params.put("method", "ping");
        params.put("resName", "res");
        return params;
    }
}
