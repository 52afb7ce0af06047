/*
 * Deletes a point by its server id. handle checks for a PointStore, then removePoint reads
 * "point_id", deletes the stored row with deleteByServerId and drops the point from
 * PointTileCache.
 */
package org.zenvevex.neshan.zurich.packs.point;

import android.content.Context;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.helper.PointTileCache;
import org.zenvevex.neshan.zurich.database.PointStore;
import org.zenvevex.neshan.zurich.database.Repository;
import org.zenvevex.neshan.zurich.packs.PackHandler;

public class PointRemoveHandler extends PackHandler {

    public PointRemoveHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(JSONObject data, Repository repository) throws JSONException {
        if (repository instanceof PointStore)
            removePoint(data, (PointStore) repository);
    }


    private void removePoint(JSONObject data, PointStore repository) throws JSONException {
        try {
            // A missing point_id throws JSONException out to the caller instead of being caught
            // here.
            int id = data.getInt("point_id");
            repository.deleteByServerId(id);
            // Runs only if the database delete succeeded; an SQLException skips the cache removal.
            PointTileCache.deletePoint(context, id);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }

    }

}
