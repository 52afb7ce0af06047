/*
 * Declares the Retrofit calls for the where endpoints, each identifying the caller by playerId,
 * token and flavor. add, locate and confirm send form bodies by POST or PUT. getWhereIs,
 * fetchLocate, fetchConfirm and fetchAdd send the same identity as URL query parameters. Every
 * call except getWhereIs has a Void result, so callers can only use the response status.
 */
package org.zenvevex.neshan.zurich.api;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

import org.zenvevex.neshan.zurich.request.WhereIsEntity;
import org.zenvevex.neshan.zurich.request.ResponseAction;

public interface WhereService {
    @FormUrlEncoded
    @POST("where/add")
    retrofit2.Call<Void> addWhere(@Field("playerId") int playerId, @Field("token") String token,
                         @Field("flavor") String flavor, @Field("code") int code);

    /**
     * Uses PUT with a form body; time is a long and lng, lat and accuracy are doubles, all sent as
     * decimal strings.
     */
    @FormUrlEncoded
    @PUT("where/locate")
    retrofit2.Call<Void> locate(@Field("playerId") int playerId, @Field("token") String token,
                       @Field("flavor") String flavor, @Field("requestId") int requestId,
                       @Field("lng") double lng, @Field("lat") double lat,
                       @Field("accuracy") double accuracy, @Field("time") long time);

    /**
     * answer is a ResponseAction object, so it reaches the form body as a single value through
     * Retrofit's string conversion.
     */
    @FormUrlEncoded
    @POST("where/confirm")
    retrofit2.Call<Void> confirm(@Field("playerId") int playerId, @Field("token") String token,
                        @Field("flavor") String flavor, @Field("requestId") int requestId,
                        @Field("answer") ResponseAction answer);

    @GET("where/")
    retrofit2.Call<WhereIsEntity> getWhereIs(@Query("playerId") int playerId, @Query("token") String token,
                                    @Query("flavor") String flavor, @Query("playerName") String playerName);

    @GET("where/locate")
    retrofit2.Call<Void> fetchLocate(@Query("playerId") int playerId, @Query("token") String token,
                            @Query("flavor") String flavor, @Query("requestId") int requestId);

    /**
     * DELETE on the same path as confirm, carrying requestId as a query parameter instead of a
     * form field.
     */
    @retrofit2.http.DELETE("where/confirm")
    retrofit2.Call<Void> fetchConfirm(@Query("playerId") int playerId, @Query("token") String token,
                             @Query("flavor") String flavor, @Query("requestId") int requestId);

    /**
     * DELETE on the add path; unlike addWhere, which sends a code, this sends a requestId.
     */
    @retrofit2.http.DELETE("where/add")
    retrofit2.Call<Void> fetchAdd(@Query("playerId") int playerId, @Query("token") String token,
                         @Query("flavor") String flavor, @Query("requestId") int requestId);
}
