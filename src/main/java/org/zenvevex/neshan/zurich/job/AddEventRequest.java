/*
 * Job that uploads one locally stored event point to the server's addEvent method. The constructor
 * stamps the current local time. serialize and deserialize write the point id, that timestamp and
 * the inherited isOnline flag as one space-separated line and read them back. buildParams reads
 * the point's location and metadata from the local database and adds the base class's common
 * parameters; it returns null if a query fails. After a successful upload, points in layers 30000
 * to 30999 are deleted locally; error codes -7 and -2 are reported as handled.
 */
package org.zenvevex.neshan.zurich.job;

import android.content.Context;
import android.net.Uri;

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

import org.json.JSONObject;
import org.zenvevex.neshan.helper.AvatarLoader;
import org.zenvevex.neshan.helper.BitmapUtils2;
import org.zenvevex.neshan.map.LayerResources;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.zurich.database.PointStore;

class AddEventRequest extends Job {
    private int pointId;
    private String dateTime;

    AddEventRequest(Context context, int id, int pointId) {
        super(context, id);
        this.pointId = pointId;

        Date date = new Date();
        // The fixed pattern with Locale.US keeps the digits ASCII, and the text holds exactly one
        // space, which deserialize relies on when it reads the date and the time as two tokens.
        dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    @Override
    public String serialize() {
        // With pointId 42 and isOnline 1 the line is "42 <yyyy-MM-dd> <HH:mm:ss> 1", four
        // whitespace-separated tokens.
        return String.format(Locale.US, "%d %s %d", pointId, dateTime, isOnline);
    }

    @Override
    public void deserialize(String serialized) {
        Scanner scanner = new Scanner(serialized);
        pointId = scanner.nextInt();
        // The timestamp was written with one space, so it comes back as two tokens that are
        // rejoined with that space.
        dateTime = scanner.next() + " " + scanner.next();
        // Lines written without the trailing flag leave isOnline at -1.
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
            // Put after addCommonParams so this key holds the stored field, not the index
            // argument.
            params.put("isOnline", String.valueOf(this.isOnline));
        } catch (SQLException e) {
            e.printStackTrace();
            // A failed query gives callers null rather than a partly filled map.
            params = null;
        }

        return params;
    }

    private void putModule(Map<String, String> params) {
        params.put("module", "ZurichMobileV7");
        params.put("method", "addEvent");
    }

    private void putMetadata(Map<String, String> params) throws SQLException {
        Connection conn = ApiFactory.openDatabase(context);
        // Joins each metadata row with its dictionary entry to get its type; each row becomes one
        // form key.
        String q = "SELECT  metadata.dic_id, metadata.value, metadata_dic.`type` " +
                "from metadata join metadata_dic on metadata.dic_id=metadata_dic.id " +
                "WHERE point_id=?";

        try (PreparedStatement statement = conn.prepareStatement(q)) {
            statement.setInt(1, pointId);
            try (ResultSet set = statement.executeQuery()) {
                while (set.next()) {
                    String dicId = set.getString(1);
                    String value = set.getString(2);
                    String type = set.getString(3);
                    // Image metadata holds a cached file name; send the image content instead
                    if (value.endsWith(".png") && type.equalsIgnoreCase("image")) {
                        value = AvatarLoader.encodeToBase64(BitmapUtils2.loadOriented(context,
                                Uri.parse(context.getCacheDir() + "/" + value)));
                    }

                    // Keys look like metadata[7]; if two rows share a dic_id, the later row
                    // overwrites the earlier one in the map.
                    params.put(String.format(Locale.US, "metadata[%s]", dicId), value);
                }
            }
        }

    }

    private void putLocation(Map<String, String> params) throws SQLException {
        Connection conn = ApiFactory.openDatabase(context);
        // Transforming to SRID 4326 yields longitude as X and latitude as Y, matching the
        // geo[long] and geo[lat] keys below.
        String q = "SELECT id,layer_id,ST_X(st_transform(GEOMETRY,4326)) as x,ST_Y(st_transform(GEOMETRY,4326)) as y,is_trap FROM points WHERE id=?";
        try (PreparedStatement statement = conn.prepareStatement(q)) {
            statement.setInt(1, pointId);
            try (ResultSet set = statement.executeQuery()) {
                // Only the first matching row is used; with no row, no layer, time, location or
                // trap keys are added.
                if (set.next()) {
                    params.put("layer_id", set.getString("LAYER_ID"));
                    params.put("client_datetime", dateTime);
                    params.put("geo[long]", set.getString("X"));
                    params.put("geo[lat]", set.getString("Y"));
                    // is_trap is read with getInt, so an SQL NULL becomes "0".
                    params.put("isTrap", String.valueOf(set.getInt("is_trap")));
                }
            }
        }
    }

    @Override
    public boolean onSuccess(JSONObject result) {
        // Any exception, from the lookup or from the delete, makes the method return false.
        try {
            POINode node = LayerResources.getPoiById(context, pointId);
            // Events in layers 30000-30999 are removed locally once sent
            if (node != null && node.getLayerId() >= 30000 && node.getLayerId() < 31000) {
                PointStore store = new PointStore(context);
                store.deletePoint(pointId);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean handleError(int errorCode, JSONObject result) {
        // Codes -7 and -2 count as handled here; other codes fall through to the base class.
        return errorCode == (-7) || errorCode == -2 || super.handleError(errorCode, result);
    }

}
