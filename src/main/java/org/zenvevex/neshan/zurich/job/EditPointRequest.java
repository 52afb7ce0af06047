/*
 * Job that sends an edited copy of a point to the server's editPoint method. It reuses the
 * add-point upload for location, metadata and the id update after success. pointId names the local
 * copy whose data is sent. serverId is looked up from originPoint and tells the server which
 * existing point to change.
 */
package org.zenvevex.neshan.zurich.job;

import android.content.Context;

import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.zenvevex.neshan.zurich.database.PointStore;

public class EditPointRequest extends AddPointRequest {
    private int serverId;

    public EditPointRequest(Context context, int id, int pointId, int originPoint) {
        super(context, id, pointId);
        try {
            PointStore store = new PointStore(context);
            // If the lookup throws, serverId stays 0.
            this.serverId = store.getServerId(originPoint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String serialize() {
        // Appends the server id after a bar, for example "42 <date> <time> 1|907".
        return String.format(Locale.US, "%s|%d", super.serialize(), serverId);
    }

    @Override
    public void deserialize(String serialized) {
        // Format: "<base request>|<serverId>"
        String[] parts = serialized.split("\\|");
        // The server id is parsed before the base part is restored; a line with no bar has no
        // parts[1] to read.
        serverId = Integer.parseInt(parts[1]);
        super.deserialize(parts[0]);
    }

    @Override
    protected void putModule(Map<String, String> params) {
        params.put("module", "ZurichMobileV7");
        params.put("method", "editPoint");
    }

    @Override
    protected void putLocation(Map<String, String> params) throws SQLException {
        super.putLocation(params);
        // Added after the base location keys; the value is the original point's server id, not the
        // local copy's id.
        params.put("pointId", String.valueOf(serverId));
    }

    @Override
    public boolean handleError(int errorCode, JSONObject result) {
        // These four codes are handled without touching local data; any other code goes to
        // AddPointRequest.handleError, which may delete the local copy before asking the base
        // class.
        return errorCode == -8 || errorCode == -7 || errorCode == -5 || errorCode == -6 || super.handleError(errorCode, result);
    }

}
