/*
 * Queues a comment with a rating on a point and sends it through the Retrofit REST service when
 * JobManager replays it. The constructor turns a local point id into the server id through
 * PointStore. serialize and deserialize carry the server id, comment, rate and connectivity flag
 * as JSON, so JobManager can store the job and rebuild it later. runRequest posts these values and
 * deletes the stored row only when the server answers with a positive integer.
 */
package org.zenvevex.neshan.zurich.job;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.zurich.database.PointStore;

public class CommentJob extends ServerJob {

    private int serverId;
    private String comment;
    private int rate;

    /**
     * The server id lookup runs first, so if it throws, serverId, comment and rate all keep their
     * defaults (0, null, 0). JobManager builds this with point id 0 and a null comment, then calls
     * deserialize to fill in the real values.
     */
    public CommentJob(Context context, int id, int pointId, String comment, int rate) {
        super(context, id);
        try {
            PointStore store = new PointStore(context);
            this.serverId = store.getServerId(pointId);
            this.comment = comment;
            this.rate = rate;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String serialize() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("server_id", serverId);
        json.put("comment", comment);
        json.put("rate", rate);
        json.put("isOnline", isOnline);
        return json.toString();
    }

    @Override
    public void deserialize(String s) throws JSONException {
        JSONObject json = new JSONObject(s);
        this.serverId = json.getInt("server_id");
        // When comment was null, org.json's put stores no key, so has() is false and the field
        // keeps what the constructor set.
        if (json.has("comment")) {
            this.comment = json.getString("comment");
        }
        this.rate = json.getInt("rate");
        this.isOnline = json.getInt("isOnline");
    }

    @Override
    protected void runRequest(final JobManager jobManager) {

        ApiFactory.getShirazService()
                .addPointComment(serverId, 15,
                        AppHelper.getLoginToken(context), comment, rate)
                .enqueue(new Callback<Integer>() {
                    @Override
                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                        // Only a positive body removes the row. A zero, negative or null body, or
                        // a failed call, leaves the row for the next runPendingJobs.
                        if (response != null)
                            if ( response.body() != null)
                                if (response.body() > 0)
                                    jobManager.deleteJob(getId());
                    }

                    @Override
                    public void onFailure(Call<Integer> call, Throwable t) {
                    }
                });
    }
}
