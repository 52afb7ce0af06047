/*
 * Declares the Retrofit endpoints for point comments, ratings, images, user-reported point and
 * road errors, and an event list. Each method only builds a retrofit2.Call, and nothing is sent
 * until the caller executes or enqueues it. The response body is converted into the declared type.
 * Methods marked @FormUrlEncoded send their @Field arguments as a form body, while @Path arguments
 * are substituted into the URL template. Every call except getEvents carries the caller's uuid as
 * a form field.
 */
package org.zenvevex.neshan.zurich.api;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.neshan.zurich.request.EventEntity;
import org.zenvevex.neshan.zurich.request.PointDetailEntity;
import org.zenvevex.neshan.zurich.request.PointErrorsEntity;
import org.zenvevex.neshan.zurich.request.RoadErrorsEntity;

public interface PointRoadService {

    /**
     * Plain GET with no parameters; the JSON list is converted to EventEntity objects.
     */
    @GET("Events/getEvents")
    retrofit2.Call<List<EventEntity>> getEvents();

    /**
     * Both pointId and avn go into the URL path while uuid travels in the form body, so pointId 12
     * and avn 3 produce point/12/getPointCommentsAndRate/3.
     */
    @FormUrlEncoded
    @POST("point/{pointId}/getPointCommentsAndRate/{avn}")
    retrofit2.Call<PointDetailEntity> getPointComments(@Path("pointId") int pointId,
                                              @Path("avn") int avn,
                                              @Field("uuid") String uuid);

    /**
     * The image is sent as one form string, so the caller must already have encoded it; the server
     * answer is read as an Integer.
     */
    @FormUrlEncoded
    @POST("point/{pointId}/setPointImages/{avn}")
    retrofit2.Call<Integer> setPointImages(@Path("pointId") int pointId,
                                                @Path("avn") int avn,
                                                @Field("uuid") String uuid,
                                                @Field("image") String image);

    /**
     * rate is form-encoded as its decimal string, so 4 becomes "4".
     */
    @FormUrlEncoded
    @POST("point/{pointId}/addCommentAndRate/{avn}")
    retrofit2.Call<Integer> addPointComment(@Path("pointId") int pointId,
                                                   @Path("avn") int avn,
                                                    @Field("uuid") String uuid,
                                                    @Field("text") String text,
                                                    @Field("rate") int rate);


    /**
     * The error being voted on is identified in the path, and voteType is passed through
     * unchecked.
     */
    @FormUrlEncoded
    @POST("point/setPointErrorValidation/{pointErrorId}")
    retrofit2.Call<Boolean> setPointErrorValidation(@Path("pointErrorId") int pointErrorId,
                                             @Field("uuid") String uuid,
                                             @Field("voteType") String voteType);


    @FormUrlEncoded
    @POST("point/{pointId}/setPointError")
    retrofit2.Call<Boolean> setPointError(@Path("pointId") int pointId,
                                 @Field("uuid") String uuid,
                                 @Field("errorType") String errorType,
                                 @Field("image") String image,
                                 @Field("description") String description);

    /**
     * Returns ArrayList rather than List, so the converter must build that concrete type; x and y
     * are sent as decimal strings.
     */
    @FormUrlEncoded
    @POST("point/getPointErrorsByLocation")
    retrofit2.Call<ArrayList<PointErrorsEntity>> getPointErrorsByLocation(@Field("uuid") String uuid,
                                                    @Field("x") double x,
                                                    @Field("y") double y);

    /**
     * Paged listing: page selects the slice and x, y give the reference position, matching the
     * shape of getRoadErrors.
     */
    @FormUrlEncoded
    @POST("point/getPointErrors")
    retrofit2.Call<List<PointErrorsEntity>> getPointErrors(@Field("uuid") String uuid,
                                          @Field("page") int page,
                                          @Field("x") double x,
                                          @Field("y") double y);
    /**
     * Boolean flags are form-encoded as "true" or "false", while directionError and
     * limitAccessError are free strings; all thirteen values go in one form body to a fixed path.
     */
    @FormUrlEncoded
    @POST("road/setRoadError")
    retrofit2.Call<Boolean> setRoadError(@Field("uuid") String uuid,
                                @Field("roadId") int roadId,
                                @Field("invalidName") boolean invalidName,
                                @Field("newName") String newName,
                                @Field("shapeError") boolean shapeError,
                                @Field("directionError") String directionError,
                                @Field("roadPublic") boolean roadPublic,
                                @Field("closed") boolean closed,
                                @Field("limitAccessError") String limitAccessError,
                                @Field("uturn") boolean uturn,
                                @Field("description") String description,
                                @Field("x") double x,
                                @Field("y") double y);


    /**
     * Road counterpart of setPointErrorValidation, keyed by the road error id in the path.
     */
    @FormUrlEncoded
    @POST("road/setRoadErrorValidation/{roadErrorId}")
    retrofit2.Call<Boolean> setRoadErrorValidation(@Path("roadErrorId") int roadErrorId,
                                          @Field("uuid") String uuid,
                                          @Field("voteType") String voteType);


    @FormUrlEncoded
    @POST("road/getRoadErrors")
    retrofit2.Call<List<RoadErrorsEntity>> getRoadErrors(@Field("uuid") String uuid,
                                          @Field("page") int page,
                                          @Field("x") double x,
                                          @Field("y") double y);

}
