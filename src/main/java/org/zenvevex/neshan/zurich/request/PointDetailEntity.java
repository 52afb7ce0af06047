/*
 * Bundles a rate summary, one CommentEntity, a list of CommentEntity and a list of Integer values
 * as public fields. Its toString nests the toString output of each part.
 */
package org.zenvevex.neshan.zurich.request;

import java.util.List;

public class PointDetailEntity {
    public PointRateEntity rateResult;
    public CommentEntity playerCommentAndRate;
    public List<CommentEntity> commentResults;
    public List<Integer> images;

    @Override
    public String toString() {
        return "PointDetailEntity{" +
                "rateResult=" + rateResult +
                ", playerCommentAndRate=" + playerCommentAndRate +
                ", commentResults=" + commentResults +
                ", images=" + images +
                '}';
    }

    /**
     * Non-static inner class, so every instance is tied to an enclosing PointDetailEntity; it
     * holds a float rate and an int rateCount.
     */
    public class PointRateEntity {
        public float rate;
        public int rateCount;

        @Override
        public String toString() {
            return "PointRateEntity{" +
                    "rate=" + rate +
                    ", rateCount=" + rateCount +
                    '}';
        }
    }
}
