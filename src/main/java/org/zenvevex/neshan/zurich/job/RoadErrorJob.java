/*
 * Queues a road error report described by a RoadErrorsEntity and sends its fields to the Retrofit
 * REST service. The entity is stored as Gson JSON and rebuilt with Gson, so the stored form
 * follows the entity's field names. Unlike the point jobs, it records no connectivity flag in
 * storage. The row is deleted only when the server answers true.
 */
package org.zenvevex.neshan.zurich.job;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.zurich.request.RoadErrorsEntity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RoadErrorJob extends ServerJob {


    private RoadErrorsEntity entity;

    public RoadErrorJob(Context context, int id, RoadErrorsEntity entity) {
        super(context, id);
        this.entity = entity;
    }

    @Override
    public String serialize() {
        // The entity's field names become the stored JSON keys. Renaming a field stops older rows
        // from restoring that value.
        return new Gson().toJson(entity);
    }

    @Override
    public void deserialize(String s) {
        entity = new Gson().fromJson(s, new TypeToken<RoadErrorsEntity>() {
        }.getType());
    }

    @Override
    protected void runRequest(final JobManager jobManager) {
        // toString() is called on directionError and limitAccessError, so a null in either, or a
        // null entity, throws NullPointerException before the call is enqueued. The job is then
        // left stored.
        ApiFactory.getShirazService()
                .setRoadError(AppHelper.getLoginToken(context),
                        entity.roadId,
                        entity.invalidName,
                        entity.newName,
                        entity.shapeError,
                        entity.directionError.toString(),
                        entity.roadPublic,
                        entity.closed,
                        entity.limitAccessError.toString(),
                        entity.uturn,
                        entity.description,
                        entity.x,
                        entity.y)
                .enqueue(new Callback<Boolean>() {
                    @Override
                    public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                        // Only a true body removes the row. A false or null body, or a failed
                        // call, keeps it for the next run.
                        if (response != null
                                && response.body() != null
                                && response.body())
                            jobManager.deleteJob(getId());
                    }

                    @Override
                    public void onFailure(Call<Boolean> call, Throwable t) {
                        t.printStackTrace();
                    }
                });
    }


}
