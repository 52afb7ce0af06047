/*
 * Base for queued server requests. Each job keeps its stored row id and records at construction
 * whether the device was online, as 1 or 0. execute sends the subclass's buildParams map through
 * ApiClient and reads this job's result from the response under the resName key. It deletes the
 * row when onSuccess or handleError returns true, and otherwise leaves the row for a later run.
 * serialize and deserialize let JobManager persist subclass state as text and restore it.
 */
package org.zenvevex.neshan.zurich.job;

import android.content.Context;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.tools.c.ApiClient;

public abstract class Job {
    final Context context;
    /**
     * 1 online, 0 offline at construction. Subclasses that read it back from storage overwrite it,
     * and some set -1 when the stored text has no flag.
     */
    int isOnline = 0;
    private final int id;
    private String resName;

    Job(Context context, int id) {
        this.id = id;
        this.context = context;
        isOnline = AppHelper.isOnline(context) ? 1 : 0;

    }

    public boolean handleError(int errorCode, JSONObject response) {
        return false;
    }

    /**
     * Stores "res" plus the index, e.g. "res3" for index 3, so the response callback can find this
     * job's result under the same key. addCommonParams must therefore run inside buildParams
     * before the response arrives, or getResName returns null.
     */
    private String buildResName(int index) {
        resName = "res" + index;
        return resName;
    }

    public final int getId() {
        return id;
    }

    public final String getResName() {
        return resName;
    }

    void addCommonParams(Map<String, String> params, int index) {
        params.put("uuid", AppHelper.getLoginToken(context));
        params.put("resName", buildResName(index));
    }

    /**
     * The index passed here goes to buildParams, which uses it to make a result key unique within
     * one batch.
     */
    public void execute(final int index, final JobManager jobManager) {
        ApiClient.requestJson(buildParams(index), new ApiClient.SuccessCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                String resName = getResName();

                try {
                    JSONObject result = response.getJSONObject(resName);
                    // Error 0 passes the result's "data" object to onSuccess. Any other code goes
                    // to handleError, whose default returns false and keeps the row. Exceptions
                    // thrown by either are printed, and the row is kept.
                    if (result.getInt("error") == 0) {
                        try {
                            if (Job.this.onSuccess(result.getJSONObject("data")))
                                jobManager.deleteJob(getId());
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } else
                        try {
                            if (handleError(result.getInt("error"), result)) {
                                jobManager.deleteJob(getId());
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    public abstract Map<String, String> buildParams(int index);

    public abstract boolean onSuccess(JSONObject object);


    public abstract String serialize() throws JSONException;

    public abstract void deserialize(String s) throws JSONException;


}
