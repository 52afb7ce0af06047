/*
 * Inherits all behaviour from PointRemoveHandler: a point is deleted by its "point_id".
 */
package org.zenvevex.neshan.zurich.packs.point;

import android.content.Context;

public class PointDeleteHandler extends PointRemoveHandler {

    public PointDeleteHandler(Context context) {
        super(context);
    }

}
