/*
 * Queues an image upload for a point and sends it through the Retrofit REST service. The
 * constructor turns the local point id into the server id. The job stores that id, the image path
 * and the connectivity flag as JSON. runRequest reads the image, encodes it and posts it. When the
 * server answers with a positive integer, the callback reads the path back from the job's stored
 * row, deletes that local file, and then deletes the row.
 */
package org.zenvevex.neshan.zurich.job;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import org.zenvevex.neshan.helper.AvatarLoader;
import org.zenvevex.neshan.helper.BitmapUtils2;
import org.zenvevex.neshan.helper.FileUtils;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.zurich.database.PointStore;

public class ImageJob extends ServerJob {

    private int serverId;
    private String imagePath;

    public ImageJob(Context context, int id, int pointId, String imagePath) {
        super(context, id);
        try {
            PointStore store = new PointStore(context);
            // If the PointStore lookup throws, both serverId and imagePath keep their defaults (0
            // and null).
            this.serverId = store.getServerId(pointId);
            this.imagePath = imagePath;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String serialize() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("server_id", serverId);
        json.put("imagePath", imagePath);
        json.put("isOnline", isOnline);
        return json.toString();
    }

    @Override
    public void deserialize(String s) throws JSONException {
        JSONObject json = new JSONObject(s);
        this.serverId = json.getInt("server_id");
        // A row stored with a null imagePath has no such key, so the path is read back as null.
        this.imagePath = json.optString("imagePath", null);
        this.isOnline = json.getInt("isOnline");
    }

    @Override
    protected void runRequest(final JobManager jobManager) {
        // A null path sends an empty string. Otherwise the path is parsed as a Uri, the bitmap is
        // loaded with its orientation applied, and it is Base64 encoded. This happens
        // synchronously in runRequest, before the call is enqueued.
        String imageString = imagePath != null ?
                AvatarLoader.encodeToBase64(BitmapUtils2.loadOriented(context, Uri.parse(imagePath))) : "";

        ApiFactory.getShirazService()
                .setPointImages(serverId, 15, AppHelper.getLoginToken(context), imageString)
                .enqueue(new Callback<Integer>() {
                    @Override
                    public void onResponse(Call<Integer> call, Response<Integer> response) {
                        if (response != null)
                            if (response.body() != null)
                                if (response.body() > 0) {
                                    // The upload succeeded, so the stored local image file is removed
                                    // The path is read back from the stored row rather than
                                    // this object's field, so this lookup must run before
                                    // deleteJob removes the row.
                                    try (Connection db = ApiFactory.openDatabase(context);
                                         PreparedStatement q = db.prepareStatement("SELECT data FROM jobs WHERE id = ?")) {
                                        // The row is keyed by this job's id. The id is the real
                                        // row id only for jobs rebuilt by loadJobs; jobs made by
                                        // the add*Job methods carry 0.
                                        q.setInt(1, getId());
                                        ResultSet rs = q.executeQuery();

                                        // If no row matches, no file is deleted, but the job row
                                        // deletion below still runs.
                                        if (rs.next()) {
                                            String resultString = rs.getString("data");
                                            JSONObject job = new JSONObject(resultString);
                                            // getString throws JSONException when the row was
                                            // stored without an imagePath key. That exception is
                                            // caught below, so no file is deleted.
                                            String imagePath = job.getString("imagePath");
                                            File file = new File(imagePath);
                                            FileUtils.deleteFile(file);
                                        }
                                    } catch (SQLException | JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // This sits outside the try, so the row is removed even when
                                    // the lookup or the file deletion failed. A failed cleanup
                                    // never causes a second upload.
                                    jobManager.deleteJob(getId());
                                }
                    }

                    @Override
                    public void onFailure(Call<Integer> call, Throwable t) {
                        // A failed call keeps the row, so the image is encoded and sent again on
                        // the next run.
                        t.printStackTrace();
                    }
                });

    }
}
