/*
 * Queues a device registration under a name. The stored data is the raw name string, with no flag
 * or wrapping. The job is removed after success or after error -1 or -5, and kept for any other
 * error.
 */
package org.zenvevex.neshan.zurich.job;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterJob extends Job {
    private String name = "";
    private Context appContext;

    public RegisterJob(Context context, int id, String name) {
        super(context, id);
        appContext = context;
        this.name = name;
    }

    @Override
    public String serialize() {
        // A null name stores a null data column. Reading that row back sets name to null, which is
        // then sent as the "name" parameter.
        return name;
    }

    @Override
    public void deserialize(String s) {
        name = s;
    }

    @Override
    public Map<String, String> buildParams(int index) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV7");
        params.put("method", "registerDevice");
        params.put("name", name);
        addCommonParams(params, index);

        return params;
    }

    @Override
    public boolean onSuccess(JSONObject object) {
        return true;
    }

    @Override
    public boolean handleError(int errorCode, JSONObject response) {
        // Codes -1 and -5 end the job just like success does. Every other nonzero code falls to
        // the default false and is retried on a later run.
        if (errorCode == -1 || errorCode == -5) {
            return true;
        }
        return super.handleError(errorCode, response);
    }


}
