/*
 * Job that asks the server's DeletePoint method to remove a point, identified by its server id.
 * The constructor translates the local id through PointStore once. After that, the serialized line
 * and the request both carry the server id, not the local one.
 */
package org.zenvevex.neshan.zurich.job;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;
import org.zenvevex.neshan.zurich.database.PointStore;

public class DeletePointRequest extends Job {
    private int pointId;

    public DeletePointRequest(Context context, int id, int pointId) {
        super(context, id);
        try {
            PointStore store = new PointStore(context);
            // If the lookup throws, the field keeps Java's default of 0, and that value is what
            // gets serialized and sent.
            this.pointId = store.getServerId(pointId);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public String serialize() {
        // Two tokens: server id 907 and isOnline 1 give "907 1".
        return String.format(Locale.US, "%d %d", pointId, isOnline);
    }

    @Override
    public void deserialize(String serialized) {
        Scanner scanner = new Scanner(serialized);
        pointId = scanner.nextInt();
        // Lines holding only the id leave isOnline at -1.
        if (scanner.hasNext()) isOnline = scanner.nextInt();
        else isOnline = -1;
    }

    @Override
    public Map<String, String> buildParams(int index) {
        HashMap<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV7");
        params.put("method", "DeletePoint");
        params.put("pointId", String.valueOf(pointId));
        params.put("isOnline", String.valueOf(this.isOnline));
        addCommonParams(params, index);
        return params;
    }

    @Override
    public boolean onSuccess(JSONObject result) {
        // Nothing is changed locally after the server confirms.
        return true;
    }

    @Override
    public boolean handleError(int errorCode, JSONObject result) {
        return super.handleError(errorCode, result);
    }

}
