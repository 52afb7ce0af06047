/*
 * Job that calls the server's notknow method for one point, sending its server id and the
 * inherited isOnline flag. Ids and lines are handled as in the impact job, and a successful answer
 * changes nothing locally.
 */
package org.zenvevex.neshan.zurich.job;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;
import org.zenvevex.neshan.zurich.database.PointStore;

public class UnknownRequest extends Job {
    private int pointId;

    public UnknownRequest(Context context, int id, int pointId) {
        super(context, id);
        try {
            PointStore store = new PointStore(context);
            // If the lookup fails the server id stays 0 and is still sent.
            this.pointId = store.getServerId(pointId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public String serialize() {
        // Writes "<serverId> <isOnline>", for example "907 0".
        return String.format(Locale.US, "%d %d", pointId, isOnline);
    }

    @Override
    public void deserialize(String serialized) {
        Scanner scanner = new Scanner(serialized);
        pointId = scanner.nextInt();
        // A line without a second token leaves isOnline at -1.
        if (scanner.hasNext())
            isOnline = scanner.nextInt();
        else
            isOnline = -1;
    }

    @Override
    public Map<String, String> buildParams(int index) {
        HashMap<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV7");
        params.put("method", "notknow");
        params.put("pointId", String.valueOf(pointId));
        params.put("isOnline", String.valueOf(this.isOnline));
        addCommonParams(params, index);
        return params;
    }

    @Override
    public boolean onSuccess(JSONObject result) {
        return true;
    }

    @Override
    public boolean handleError(int errorCode, JSONObject result) {
        // This job handles only the error codes the base class handles.
        return super.handleError(errorCode, result);
    }

}
