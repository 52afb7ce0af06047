/*
 * Job that reports an impact on a point through the server's impact method, sending the point's
 * server id and the inherited isOnline flag. It uses the same line format and id translation as
 * the delete job. A successful answer changes nothing locally.
 */
package org.zenvevex.neshan.zurich.job;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;
import org.zenvevex.neshan.zurich.database.PointStore;

public class ImpactRequest extends Job {
    private int pointId;

    public ImpactRequest(Context context, int id, int pointId) {
        super(context, id);
        try {
            PointStore store = new PointStore(context);
            // The local id is replaced by the server id; if the lookup fails the field stays 0.
            this.pointId = store.getServerId(pointId);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public String serialize() {
        // For example "907 1"; deserialize falls back to isOnline -1 when the second token is
        // absent.
        return String.format(Locale.US, "%d %d", pointId, isOnline);
    }

    @Override
    public void deserialize(String serialized) {
        Scanner scanner = new Scanner(serialized);
        pointId = scanner.nextInt();
        if (scanner.hasNext()) isOnline = scanner.nextInt();
        else isOnline = -1;
    }

    @Override
    public Map<String, String> buildParams(int index) {
        HashMap<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV7");
        params.put("method", "impact");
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
        // -1, -2 and -3 count as handled here; other codes fall through to the base class.
        return errorCode == -1 || errorCode == -2 || errorCode == -3 || super.handleError(errorCode, result);
    }
}
