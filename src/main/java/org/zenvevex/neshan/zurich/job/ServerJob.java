/*
 * Base for jobs sent through the Retrofit REST service rather than the parameter-map request.
 * execute is final and goes straight to runRequest, ignoring the index, so resName is never built.
 * buildParams, onSuccess and handleError are final and throw, because their only caller,
 * Job.execute, is replaced here. Each subclass deletes its own row from its callback.
 */
package org.zenvevex.neshan.zurich.job;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

public abstract class ServerJob extends Job {
    ServerJob(Context context, int id) {
        super(context, id);
    }

    @Override
    public final void execute(int index, JobManager jobManager) {
        runRequest(jobManager);
    }

    protected abstract void runRequest(JobManager jobManager);

    @Override
    public final Map<String, String> buildParams(int index) {
        throw new UnsupportedOperationException("this method remove from Rest webservice");
    }

    @Override
    public final boolean onSuccess(JSONObject object) {
        throw new UnsupportedOperationException("this method remove from Rest webservice");
    }

    @Override
    public final boolean handleError(int errorCode, JSONObject response) {
        throw new UnsupportedOperationException("this method remove from Rest webservice");
    }


}
