package org.zenvevex.neshan.zurich.api;

import c.b.c_2;
import c.b.e;
import c.b.f;
import c.b.o;
import c.b.p;
import c.b.t;

import org.zenvevex.neshan.zurich.request.WhereIsEntity;
import org.zenvevex.neshan.zurich.request.ResponseAction;

/**
 * Each call sends playerId, token and flavor along with its own fields.
 */
public interface WhereService {
    @e
    @o(a = "where/add")
    c.b_2<Void> addWhere(@c_2(a = "playerId") int playerId, @c_2(a = "token") String token,
                         @c_2(a = "flavor") String flavor, @c_2(a = "code") int code);

    @e
    @p(a = "where/locate")
    c.b_2<Void> locate(@c_2(a = "playerId") int playerId, @c_2(a = "token") String token,
                       @c_2(a = "flavor") String flavor, @c_2(a = "requestId") int requestId,
                       @c_2(a = "lng") double lng, @c_2(a = "lat") double lat,
                       @c_2(a = "accuracy") double accuracy, @c_2(a = "time") long time);

    @e
    @o(a = "where/confirm")
    c.b_2<Void> confirm(@c_2(a = "playerId") int playerId, @c_2(a = "token") String token,
                        @c_2(a = "flavor") String flavor, @c_2(a = "requestId") int requestId,
                        @c_2(a = "answer") ResponseAction answer);

    @f(a = "where/")
    c.b_2<WhereIsEntity> getWhereIs(@t(a = "playerId") int playerId, @t(a = "token") String token,
                                    @t(a = "flavor") String flavor, @t(a = "playerName") String playerName);

    @f(a = "where/locate")
    c.b_2<Void> fetchLocate(@t(a = "playerId") int playerId, @t(a = "token") String token,
                            @t(a = "flavor") String flavor, @t(a = "requestId") int requestId);

    /**
     * Uses the same where/confirm path as confirm, under a different annotation and without the
     * answer.
     */
    @c.b.b_2(a = "where/confirm")
    c.b_2<Void> fetchConfirm(@t(a = "playerId") int playerId, @t(a = "token") String token,
                             @t(a = "flavor") String flavor, @t(a = "requestId") int requestId);

    @c.b.b_2(a = "where/add")
    c.b_2<Void> fetchAdd(@t(a = "playerId") int playerId, @t(a = "token") String token,
                         @t(a = "flavor") String flavor, @t(a = "requestId") int requestId);
}
