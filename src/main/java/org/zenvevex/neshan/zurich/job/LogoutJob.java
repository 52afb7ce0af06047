/*
 * Queues a logout call over the parameter-map request path. It keeps no state, so serialize
 * returns an empty string and deserialize ignores its input. onSuccess and handleError both return
 * true. Any result returned for this job therefore removes its row, whatever its error code.
 */
package org.zenvevex.neshan.zurich.job;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LogoutJob extends Job {
    private Context appContext;

    public LogoutJob(Context context, int id) {
        super(context, id);
        appContext = context;
    }

    @Override
    public String serialize() {
        return "";
    }

    @Override
    public void deserialize(String s) {
    }

    @Override
    public Map<String, String> buildParams(int index) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV7");
        params.put("method", "logout");
        addCommonParams(params, index);

        return params;
    }

    @Override
    public boolean onSuccess(JSONObject object) {
        return true;
    }

    @Override
    public boolean handleError(int errorCode, JSONObject response) {
        return true;
    }


}
