/*
 * Job that uploads a locally created point to the server's addPoint method and records the
 * server's ids for it. It stores the point id, a creation timestamp and the inherited isOnline
 * flag in the same space-separated line format as the event upload. buildParams fills module,
 * location, metadata and common parameters in that order. It reaches putModule and putLocation
 * through overridable methods, so a subclass can change the method name and add keys. On success
 * the local row gets serverId and groupid from the response. On error the local point, if found,
 * is deleted unless it belongs to layer 20000.
 */
package org.zenvevex.neshan.zurich.job;

import android.content.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.map.LayerResources;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.zurich.database.PointStore;

public class AddPointRequest extends Job {
    private int pointId;
    private String dateTime;

    public AddPointRequest(Context context, int id, int pointId) {
        super(context, id);
        this.pointId = pointId;

        Date date = new Date();
        dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    @Override
    public String serialize() {
        // Same layout as the event job, for example "42 <date> <time> 0"; deserialize reads the
        // time as a separate token and rejoins it.
        return String.format(Locale.US, "%d %s %d", pointId, dateTime, isOnline);
    }

    @Override
    public void deserialize(String serialized) {
        Scanner scanner = new Scanner(serialized);
        pointId = scanner.nextInt();
        dateTime = scanner.next() + " " + scanner.next();
        if (scanner.hasNext()) isOnline = scanner.nextInt();
        else isOnline = -1;
    }

    @Override
    public Map<String, String> buildParams(int index) {
        HashMap<String, String> params = new HashMap<>();
        putModule(params);
        try {
            putLocation(params);
            putMetadata(params);
            addCommonParams(params, index);
            params.put("isOnline", String.valueOf(this.isOnline));
        } catch (SQLException e) {
            e.printStackTrace();
            // On any SQLException the whole map is dropped and null is returned.
            params = null;
        }

        return params;
    }

    /**
     * Package-private so EditPointRequest can override it; because buildParams calls it virtually,
     * an edit sends editPoint instead of addPoint.
     */
    void putModule(Map<String, String> params) {
        params.put("module", "ZurichMobileV7");
        params.put("method", "addPoint");
    }

    private void putMetadata(Map<String, String> params) throws SQLException {
        Connection conn = ApiFactory.openDatabase(context);
        // Unlike the event job, values are sent as stored, with no image encoding or dictionary
        // type lookup.
        String q = "SELECT  dic_id,value from metadata WHERE point_id=?";
        PreparedStatement statement = conn.prepareStatement(q);
        try {
            statement.setInt(1, pointId);
            ResultSet set = statement.executeQuery();
            while (set.next()) {
                params.put(String.format(Locale.US, "metadata[%s]", set.getString(1)), set.getString(2));
            }
            set.close();
        } finally {
            statement.close();
        }
    }

    /**
     * EditPointRequest overrides this, calls it and then adds its own pointId key.
     */
    void putLocation(Map<String, String> params) throws SQLException {
        Connection conn = ApiFactory.openDatabase(context);
        String q = "SELECT id,layer_id,ST_X(st_transform(GEOMETRY,4326)) as x,ST_Y(st_transform(GEOMETRY,4326)) as y,is_trap FROM points WHERE id=?";
        PreparedStatement statement = conn.prepareStatement(q);
        try {
            statement.setInt(1, pointId);
            ResultSet set = statement.executeQuery();
            if (set.next()) {
                params.put("layer_id", set.getString("LAYER_ID"));
                params.put("client_datetime", dateTime);
                params.put("geo[long]", set.getString("X"));
                params.put("geo[lat]", set.getString("Y"));
                params.put("isTrap", String.valueOf(set.getInt("is_trap")));
            }
            set.close();
        } finally {
            statement.close();
        }
    }

    @Override
    public boolean onSuccess(JSONObject result) {
        boolean success = false;
        try {
            Connection conn = ApiFactory.openDatabase(context);
            String q = "UPDATE points set server_id=?, `group`=? WHERE id=?";
            PreparedStatement statement;
            statement = conn.prepareStatement(q);
            try {
                // Both keys must be present in the response; a missing one throws JSONException,
                // nothing is written and the method returns false.
                statement.setInt(1, result.getInt("serverId"));
                statement.setInt(2, result.getInt("groupid"));
                statement.setInt(3, pointId);
                statement.execute();
                success = true;
            } finally {
                statement.close();
            }
        } catch (JSONException | SQLException e) {
            e.printStackTrace();
        }
        return success;
    }

    @Override
    public boolean handleError(int errorCode, JSONObject result) {
        boolean handled = false;
        try {
            // The lookup runs before the error code is checked, so any error for a found point
            // outside layer 20000 deletes it locally, even one the base class does not handle.
            POINode node = LayerResources.getPoiById(context, pointId);
            if (node != null) {
                // Points of layer 20000 are kept and the error is left unhandled
                if (node.getLayerId() == 20000) {
                    return false;
                } else {
                    PointStore store = new PointStore(context);
                    store.deletePoint(pointId);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // -7 is treated as handled here; every other code goes to the base class.
        if (errorCode == (-7) || super.handleError(errorCode, result)) {
            handled = true;
        }
        return handled;
    }

    public int getPointId() {
        return pointId;
    }
}
