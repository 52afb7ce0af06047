/*
 * Queues a report of an error on a point, with an error type, a description and an optional image,
 * and sends it through the Retrofit REST service. The constructor turns the local point id into
 * the server id, and the fields are stored as JSON. runRequest encodes the image when present and
 * sends the name of the error type at the stored ordinal. It deletes the row only when the server
 * answers true.
 */
package org.zenvevex.neshan.zurich.job;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import org.zenvevex.neshan.helper.AvatarLoader;
import org.zenvevex.neshan.helper.BitmapUtils2;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.zurich.database.PointStore;
import org.zenvevex.neshan.zurich.request.PointErrorsEntity;

public class PointErrorJob extends ServerJob {

    private int serverId;
    private int type;
    private String description = "";
    private String imagePath;

    public PointErrorJob(Context context, int id, int pointId, int type, String description, String imagePath) {
        super(context, id);
        try {
            PointStore store = new PointStore(context);
            // If the lookup throws, the remaining fields keep their defaults: description "" and
            // imagePath null.
            this.serverId = store.getServerId(pointId);
            this.type = type;
            this.description = description;
            this.imagePath = imagePath;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String serialize() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("server_id", serverId);
        json.put("type", type);
        json.put("description", description);
        json.put("imagePath", imagePath);
        json.put("isOnline", isOnline);
        return json.toString();
    }

    @Override
    public void deserialize(String s) throws JSONException {
        JSONObject json = new JSONObject(s);
        this.serverId = json.getInt("server_id");
        this.type = json.getInt("type");
        // org.json omits null values on put, so a missing key leaves the constructor's value. From
        // loadJobs, that value is null for both description and imagePath.
        if (json.has("description")) {
            this.description = json.getString("description");
        }
        if (json.has("imagePath")) {
            this.imagePath = json.getString("imagePath");
        }
        this.isOnline = json.getInt("isOnline");
    }

    @Override
    protected void runRequest(final JobManager jobManager) {
        // A null path sends an empty string. Otherwise the image is loaded with its orientation
        // applied and Base64 encoded before the call is enqueued.
        String imageString = imagePath != null ?
                AvatarLoader.encodeToBase64(BitmapUtils2.loadOriented(context, Uri.parse(imagePath))) : "";

        // type indexes ErrorType.values(), so type 2 sends the name of the third constant. A type
        // outside that range throws ArrayIndexOutOfBoundsException before anything is sent.
        ApiFactory.getShirazService()
                .setPointError(serverId,
                        AppHelper.getLoginToken(context),
                        PointErrorsEntity.ErrorType.values()[type].name(),
                        imageString,
                        description)
                .enqueue(new Callback<Boolean>() {
                    @Override
                    public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                        // Only a true body removes the row. A false or null body, or a failed
                        // call, keeps it for retry.
                        if (response != null
                                && response.body() != null
                                && response.body())
                            jobManager.deleteJob(getId());
                    }

                    @Override
                    public void onFailure(Call<Boolean> call, Throwable t) {
                    }
                });
    }
}
