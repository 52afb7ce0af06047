/*
 * Parses a point from the pack payload and saves it in a PointStore. handle calls savePoint with
 * validate true. savePoint reads ids, version, coordinates, trap flag, editor and group fields,
 * plus a metadata object keyed by numeric strings. It projects the WGS84 position into the map
 * projection and writes the point. When validating, a point whose editor and player both differ
 * from the current user raises Validation_count in the NESHAN preferences.
 */
package org.zenvevex.neshan.zurich.packs.point;

import android.content.Context;
import android.util.Log;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.zurich.database.PointStore;
import org.zenvevex.neshan.zurich.database.Repository;
import org.zenvevex.neshan.zurich.packs.PackHandler;
import org.zenvevex.neshan.zurich.session.UserProfile;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.projections.Projection;

public class PointSyncHandler extends PackHandler {

    /**
     * Static, so every handler instance shares one lock around the count's read and write.
     */
    private static final Object validationLock = new Object();

    public PointSyncHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(JSONObject data, Repository repository) throws JSONException {
        if (repository instanceof PointStore)
            savePoint(data, true, (PointStore) repository);
    }

    void savePoint(JSONObject data, boolean validate, PointStore repository) throws JSONException {
        int id = data.getInt("point_id");
        // A null player_id gives 0 and also forces an empty player name.
        int playerId = (data.isNull("player_id")) ? 0 : data.getInt("player_id");
        String playerName = (data.isNull("player_id") || data.isNull("player_name")) ? "" : data.getString("player_name");
        int layerId = data.getInt("layer_id");
        int version = data.getInt("version");
        Map<Integer, String> metadata = parseMetadata(data.getJSONObject("metadata"));
        Projection projection = MapView.projection;
        // MapPos takes longitude first, so the pair is later built as (lng, lat).
        double lat = data.getJSONObject("shape").getDouble("lat");
        double lng = data.getJSONObject("shape").getDouble("lng");
        boolean isTrap;
        try {

            // Only an integer 1 marks a trap; a missing key logs the whole payload and rethrows.
            isTrap = data.getInt("isTrap") == 1;
        } catch (Exception ex) {
            Log.d("trapp", "data:" + data.toString());
            throw ex;
        }
        int editorId = (data.isNull("editor_id")) ? 0 : data.getInt("editor_id");
        String editorName = (data.isNull("editor_name")) ? null : data.getString("editor_name");
        // A missing group_id becomes 0, while an explicit null makes getInt throw.
        int groupId = (data.has("group_id")) ? data.getInt("group_id") : 0;
        // These reads only check that the keys are present and numeric; a failure throws before
        // anything is saved.
        data.getInt("zoom_level_icon_visibility");
        data.getInt("zoom_level_text_visibility");
        if (data.has("title_id"))
            data.getInt("title_id");
        try {
            repository.savePoint(projection.fromWgs84(new MapPos(lng, lat)), layerId, validate, playerId, playerName, id, version, editorId , editorName ,groupId, metadata, isTrap);
            if (validate) {
                int myId = UserProfile.getInstance(context).getPlayerId();
                // Count points added or edited by other players
                if (editorId !=myId && playerId !=myId) {
                    // The read and increment are locked so that two concurrent saves cannot read
                    // the same count and lose one.
                    synchronized (validationLock) {
                        int count = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getInt("Validation_count", 0);
                        context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putInt("Validation_count", count + 1).apply();
                    }
                }
            }
        } catch (SQLException e) {
            // A database failure is logged with the server id and swallowed, and the counter is
            // left unchanged.
            Log.e("error", "server_id:" + id);
            e.printStackTrace();
        }
    }

    /**
     * Keys must be decimal integers: "12" maps to 12, but "a" makes Integer.valueOf throw and
     * aborts the save. Null values are kept as null entries.
     */
    private Map<Integer, String> parseMetadata(JSONObject jsonObject) throws JSONException {
        Map<Integer, String> map = new HashMap<>();
        for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
            String key = iter.next();
            if (jsonObject.isNull(key))
                map.put(Integer.valueOf(key), null);
            else
                map.put(Integer.valueOf(key), jsonObject.getString(key));

        }
        return map;
    }
}
