/*
 * Fetches the signed-in user's points from the server and writes each one into the local
 * PointStore. syncPoints builds a "myPoint" request carrying the login token and sends it through
 * ApiClient. On success, savePoints walks the array at res.data and hands each element to
 * savePoint. savePoint reads the fields, converts latitude and longitude from WGS84 into the map
 * projection, and saves the point. Failures are printed rather than thrown, and one bad point does
 * not stop the points after it.
 */
package org.zenvevex.neshan.zurich;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.tools.c.ApiClient;
import org.zenvevex.neshan.zurich.database.PointStore;
import org.zenvevex7.core.MapPos;

public class PointSync {
    public static void syncPoints(final Context context) {
        final Map<String, String> request = buildPointsRequest(context);
        // Only a success callback is given: the error callback argument is null, so failed
        // requests are not handled here.
        ApiClient.requestJson(request, new ApiClient.SuccessCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                savePoints(context, response);
            }
        }, null);
    }

    private static void savePoints(Context context, JSONObject resp) {
        try {
            JSONArray pointsArray;
            // A missing "res" object or "data" array throws and ends the whole sync with nothing
            // saved; an empty array saves nothing.
            pointsArray = resp.getJSONObject("res").getJSONArray("data");
            if (pointsArray != null && pointsArray.length() > 0) {
                for (int i = 0; i < pointsArray.length(); i++) {
                    // Each point is saved in its own try block, so its errors are caught there. An
                    // array element that is not an object throws here instead and ends the loop,
                    // though earlier points stay saved.
                    savePoint(context, pointsArray.getJSONObject(i));
                }
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    private static void savePoint(Context context, JSONObject info) {
        try {
            // extract information from point's json
            final int pointId = info.getInt("id");
            // org.json's isNull is true for a missing key as well as a JSON null, so a point
            // without a player keeps id 0 and an empty name.
            int userId = 0;
            String userName = "";
            if (!info.isNull("player_id")) {
                userId = info.getInt("player_id");
                userName = info.isNull("player_name") ? "" : info.getString("player_name");

            }
            int layerId = info.getInt("layer_id");
            int version = info.getInt("version");
            Map<Integer, String> metadata = parseMetadata(info.getJSONObject("metadata"));
            double latitude = info.getDouble("lat");
            double longitude = info.getDouble("lng");
            int groupId = 0;
            // has() is true even for a JSON null, and getInt then throws, so the whole point is
            // skipped; an absent key gives group 0.
            if (info.has("groupid")) {
                groupId = info.getInt("groupid");
            }

            // construct point info
            PointStore pointStore = new PointStore(context);
            boolean isLocal = false;
            int pointAge = 0;
            // MapPos takes x first, so longitude comes before latitude.
            MapPos position = MapView.projection.fromWgs84(new MapPos(longitude, latitude));
            // Points from the server are stored with age 0 and isLocal false.
            pointStore.savePoint(position, layerId, false, userId, userName,
                    pointId, version, pointAge, null, groupId, metadata, isLocal);
        } catch (final Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Keys must be numeric strings: a key such as "abc" makes Integer.valueOf throw
     * NumberFormatException, which skips the point. JSON nulls stay null, and other values become
     * text; for example {"3":"red","7":null} becomes {3:"red", 7:null}.
     */
    private static Map<Integer, String> parseMetadata(JSONObject meta) throws JSONException {
        Map<Integer, String> metadata = new HashMap<>();
        Iterator<String> metaIter = meta.keys();
        while (metaIter.hasNext()) {
            String metaId = metaIter.next();
            if (meta.isNull(metaId)) {
                metadata.put(Integer.valueOf(metaId), null);
            } else {
                metadata.put(Integer.valueOf(metaId), meta.getString(metaId));
            }
        }
        return metadata;
    }

    private static Map<String, String> buildPointsRequest(Context context) {
        final Map<String, String> req = new HashMap<>();
        req.put("module", "ZurichMobileV7");
        req.put("method", "myPoint");
        req.put("resName", "res");
        req.put("uuid", AppHelper.getLoginToken(context));
        // Logs only the method name, not the token.
        Log.e("personal", "req:" + req.get("method"));
        return req;
    }

}
