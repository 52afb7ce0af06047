/*
 * Saves a point from the pack payload the way PointSyncHandler does, but with validate set to
 * false, so Validation_count is not incremented; repositories that are not a PointStore are
 * ignored.
 */
package org.zenvevex.neshan.zurich.packs.point;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.zurich.database.PointStore;
import org.zenvevex.neshan.zurich.database.Repository;

public class PointInsertHandler extends PointSyncHandler {

    public PointInsertHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(JSONObject data, Repository repository) throws JSONException {
        if (repository instanceof PointStore)
            savePoint(data, false, (PointStore) repository);
    }
}
