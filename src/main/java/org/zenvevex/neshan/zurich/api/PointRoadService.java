package org.zenvevex.neshan.zurich.api;

import c.b.c_2;
import c.b.e;
import c.b.f;
import c.b.o;
import c.b.s;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.neshan.zurich.request.EventEntity;
import org.zenvevex.neshan.zurich.request.PointDetailEntity;
import org.zenvevex.neshan.zurich.request.PointErrorsEntity;
import org.zenvevex.neshan.zurich.request.RoadErrorsEntity;

/**
 * Every point and road call names the device by uuid.
 */
public interface PointRoadService {

    @f(a = "Events/getEvents")
    c.b_2<List<EventEntity>> getEvents();

    @e
    @o(a = "point/{pointId}/getPointCommentsAndRate/{avn}")
    c.b_2<PointDetailEntity> getPointComments(@s(a = "pointId") int pointId,
                                              @s(a = "avn") int avn,
                                              @c_2(a = "uuid") String uuid);

    @e
    @o(a = "point/{pointId}/setPointImages/{avn}")
    c.b_2<Integer> setPointImages(@s(a = "pointId") int pointId,
                                                @s(a = "avn") int avn,
                                                @c_2(a = "uuid") String uuid,
                                                @c_2(a = "image") String image);

    @e
    @o(a = "point/{pointId}/addCommentAndRate/{avn}")
    c.b_2<Integer> addPointComment(@s(a = "pointId") int pointId,
                                                   @s(a = "avn") int avn,
                                                    @c_2(a = "uuid") String uuid,
                                                    @c_2(a = "text") String text,
                                                    @c_2(a = "rate") int rate);


    @e
    @o(a = "point/setPointErrorValidation/{pointErrorId}")
    c.b_2<Boolean> setPointErrorValidation(@s(a = "pointErrorId") int pointErrorId,
                                             @c_2(a = "uuid") String uuid,
                                             @c_2(a = "voteType") String voteType);


    @e
    @o(a = "point/{pointId}/setPointError")
    c.b_2<Boolean> setPointError(@s(a = "pointId") int pointId,
                                 @c_2(a = "uuid") String uuid,
                                 @c_2(a = "errorType") String errorType,
                                 @c_2(a = "image") String image,
                                 @c_2(a = "description") String description);

    /**
     * Returns an ArrayList, while the paged getPointErrors returns a List.
     */
    @e
    @o(a = "point/getPointErrorsByLocation")
    c.b_2<ArrayList<PointErrorsEntity>> getPointErrorsByLocation(@c_2(a = "uuid") String uuid,
                                                    @c_2(a = "x") double x,
                                                    @c_2(a = "y") double y);

    /**
     * Paged by page around the point x, y. The road variant below takes the same page, x and y.
     */
    @e
    @o(a = "point/getPointErrors")
    c.b_2<List<PointErrorsEntity>> getPointErrors(@c_2(a = "uuid") String uuid,
                                          @c_2(a = "page") int page,
                                          @c_2(a = "x") double x,
                                          @c_2(a = "y") double y);
    @e
    @o(a = "road/setRoadError")
    c.b_2<Boolean> setRoadError(@c_2(a = "uuid") String uuid,
                                @c_2(a = "roadId") int roadId,
                                @c_2(a = "invalidName") boolean invalidName,
                                @c_2(a = "newName") String newName,
                                @c_2(a = "shapeError") boolean shapeError,
                                @c_2(a = "directionError") String directionError,
                                @c_2(a = "roadPublic") boolean roadPublic,
                                @c_2(a = "closed") boolean closed,
                                @c_2(a = "limitAccessError") String limitAccessError,
                                @c_2(a = "uturn") boolean uturn,
                                @c_2(a = "description") String description,
                                @c_2(a = "x") double x,
                                @c_2(a = "y") double y);


    @e
    @o(a = "road/setRoadErrorValidation/{roadErrorId}")
    c.b_2<Boolean> setRoadErrorValidation(@s(a = "roadErrorId") int roadErrorId,
                                          @c_2(a = "uuid") String uuid,
                                          @c_2(a = "voteType") String voteType);


    @e
    @o(a = "road/getRoadErrors")
    c.b_2<List<RoadErrorsEntity>> getRoadErrors(@c_2(a = "uuid") String uuid,
                                          @c_2(a = "page") int page,
                                          @c_2(a = "x") double x,
                                          @c_2(a = "y") double y);

}
