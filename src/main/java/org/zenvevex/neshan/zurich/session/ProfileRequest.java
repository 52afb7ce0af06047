/*
 * Fetches the profile for the stored login token and feeds it into the shared UserProfile. create
 * binds an instance to a context. fetch sends the parameters from buildParams and, on success,
 * passes the nested data object to UserProfile.updateFromJson, which may persist it. Errors are
 * only logged.
 */
package org.zenvevex.neshan.zurich.session;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.tools.c.ApiClient;

public class ProfileRequest {
    private final Context context;

    private ProfileRequest(Context context) {

        this.context = context;
    }

    public static ProfileRequest create(Context context) {

        return new ProfileRequest(context);
    }

    public void fetch() {
        ApiClient.requestJson(buildParams(), new ApiClient.SuccessCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                handleResponse(response);
            }
        }, new ApiClient.ErrorCallback() {
            @Override
            public void onError(Exception ex) {
                Log.e("req", "err:" + ex.getMessage());
            }
        });
    }

    // the profile data sits under res -> data
    private void handleResponse(JSONObject response) {
        try {
            // A missing res or data key throws JSONException, which is printed and leaves the
            // profile unchanged.
            JSONObject dataObject = response.getJSONObject("res").getJSONObject("data");

            UserProfile.getInstance(context).updateFromJson(dataObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Map<String, String> buildParams() {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV7");
        params.put("method", "profile");
        params.put("uuid", AppHelper.getLoginToken(context));
        // resName names the same key that handleResponse reads.
        params.put("resName", "res");
        return params;
    }
}
