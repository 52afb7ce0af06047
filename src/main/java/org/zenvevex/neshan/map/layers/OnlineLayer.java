/*
 * Shows the points of one online layer as markers coloured by data fetched from a server. The
 * constructor loads the layer icon and starts a background task that reads the layer's points from
 * the local database. If the last saved server response is recent, the task colours the points
 * from it; otherwise it clears the layer's stored online metadata and draws them grey. Either way
 * it then requests fresh data. On success the response is saved to shared preferences, matching
 * markers are recoloured, their metadata rows are inserted and the layer is notified; server point
 * ids are translated to local ids through the points table, and clicking one of these markers
 * opens its point in MainActivity.
 */
package org.zenvevex.neshan.map.layers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.LruCache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.BaseLayer;
import org.zenvevex.map.overlay.ElementClickListener;
import org.zenvevex.map.util.BitmapConverter;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.helper.BitmapUtils2;
import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.map.LayerResources;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.tools.c.ApiClient;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.styles.MarkerStyle;
import org.zenvevex7.styles.MarkerStyleBuilder;
import org.zenvevex7.utils.BitmapUtils;
import org.zenvevex7.vectorelements.Marker;
import org.zenvevex7.vectorelements.VectorElement;
import org.zenvevex7.wrappedcommons.VectorElementVector;

class OnlineLayer extends BaseLayer implements ElementClickListener {


    private final int layerId;
    private final Context context;
    private final String iconName;
    /**
     * Written into each marker's "__class_name" metadata so click handling can tell this layer's
     * markers from any others; built as "LAYER_" plus the icon name.
     */
    private final String layerTag;
    private final Drawable icon;
    // marker styles keyed by color, built by recoloring the layer icon
    private final LruCache<String, MarkerStyle> styleCache = new LruCache<String, MarkerStyle>(5) {
        @Override
        protected MarkerStyle create(String color) {

            MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
            markerStyleBuilder.setSize(30);
            int fromColor = Color.parseColor("#000000");
            int toColor = Color.parseColor(color);
            markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(BitmapUtils2.replaceColor(BitmapConverter.drawableToBitmap(icon), fromColor, toColor)));
            return markerStyleBuilder.buildStyle();
        }
    };

    public OnlineLayer(Context context, int layerId, String iconName) {
        super(MapView.projection);
        this.context = context;
        this.layerId = layerId;
        this.iconName = iconName;
        this.layerTag = "LAYER_" + iconName;
        // The load task colours this icon, so it is loaded before the task starts.
        icon = LayerResources.loadIcon(context, this.iconName);
        new OnlineLoadTask().execute();
    }

    @Override
    public boolean onElementClicked(final VectorElement element) {
        // Returns true only for markers carrying this layer's tag, leaving other elements
        // unhandled. The point id comes from the marker's "id" metadata, and showPoi is posted
        // with runOnUiThread. The context must be a MainActivity or the cast throws
        // ClassCastException.
        final boolean handled;
        if (layerTag.equals(element.getMetaDataElement("__class_name"))) {
            ((MainActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) context).showPoi(Integer.parseInt(element.getMetaDataElement("id")));
                }
            });
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    @SuppressWarnings("unchecked")
    class OnlineLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("NESHAN", 0);
            // The saved response counts as fresh only if the last successful request was under
            // 18000 ms ago; a missing timestamp defaults to 0, so a layer never fetched before is
            // always stale.
            boolean useCache = (System.currentTimeMillis() - sharedPreferences.getLong("online_layer_last_request_" + layerId, 0)) < 18000L;
            if (!useCache) {
                // A stale cache also clears this layer's stored online metadata rows before the
                // points are read.
                deleteStoredElements();
            }
            Connection connection = null;
            PreparedStatement preparedStatement = null;
            ResultSet resultSet = null;
            try {
                connection = ApiFactory.openDatabase(context);
                preparedStatement = connection.prepareStatement("select points.id, ST_X(geometry) as x, ST_Y(geometry) as y " + " from points WHERE layer_id=?");
                preparedStatement.setInt(1, layerId);
                resultSet = preparedStatement.executeQuery();
                VectorElementVector vectorElementVector = new VectorElementVector();
                // Stays null when the cache is stale, which leaves every marker in the default
                // grey until the server responds.
                Map<Integer, JSONObject> metaInformation = null;
                if (useCache) {
                    metaInformation = new HashMap<>();
                    String response = sharedPreferences.getString("online_layer_" + layerId, null);
                    if (StringUtils.hasText(response)) {
                        try {
                            JSONObject resObject = new JSONObject(response);
                            JSONArray dataArray = resObject.getJSONArray("data");
                            // Saved entries carry server point ids, so each is mapped to the local
                            // point id used in the points table; entries with no local point are
                            // dropped.
                            Map<Integer, Integer> idMap = getServerIdMap();
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject dataObject = dataArray.getJSONObject(i);
                                Integer localId = idMap.get(dataObject.getInt("point_id"));
                                if (localId != null)
                                    metaInformation.put(localId, dataObject);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                while (resultSet.next()) {
                    MapPos mapPos = new MapPos(resultSet.getDouble("X"), resultSet.getDouble("Y"));
                    int id = resultSet.getInt("id");
                    // Grey is the default style; a cached entry's "color" replaces it, and an
                    // entry whose colour cannot be read or parsed falls back to grey through the
                    // catch below.
                    MarkerStyle markerStyleBuilder = styleCache.get("#999999");
                    if (metaInformation != null) {
                        try {
                            JSONObject jsonObject = metaInformation.get(id);
                            if (jsonObject != null)
                                markerStyleBuilder = styleCache.get(jsonObject.getString("color"));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    Marker marker = new Marker(mapPos, markerStyleBuilder);
                    // onElementClicked and saveResponse read these tags back.
                    marker.setMetaDataElement("__class_name", layerTag);
                    marker.setMetaDataElement("id", id + "");
                    vectorElementVector.add(marker);
                }
                // All markers are handed to the layer in one call after the loop.
                addAll(vectorElementVector);

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                closeQuietly(resultSet, preparedStatement, connection);
            }
            // The server is queried on every load, even when the cached response was fresh and
            // even after a database error above.
            fetchFromServer();
            return null;
        }

        /**
         * Deletes metadata rows whose dictionary entry belongs to this layer and has type
         * 'online'; ?1 is the indexed placeholder form, bound once to the layer id.
         */
        private void deleteStoredElements() {
            Connection connection = null;
            PreparedStatement preparedStatement = null;
            try {
                connection = ApiFactory.openDatabase(context);
                preparedStatement = connection.prepareStatement("DELETE FROM metadata\n" +
                        "WHERE dic_id in(" +
                        "SELECT id from METADATA_DIC as mtd WHERE LAYER_ID=?1 and mtd.type='online')");
                preparedStatement.setInt(1, layerId);
                preparedStatement.execute();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                closeQuietly(null, preparedStatement, connection);
            }
        }

        private void fetchFromServer() {
            Map<String, String> parameters = buildRequestParams();
            ApiClient.SuccessCallback<JSONObject> callback = new ApiClient.SuccessCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        saveResponse(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            // Only the success path is handled here; the third argument is passed as null.
            ApiClient.requestJson(parameters, callback, null);
        }

        /**
         * The "res" object is saved before it is parsed, so a later load within the freshness
         * window reads this same payload and its "data" array.
         */
        private void saveResponse(JSONObject jsonData) throws JSONException {

            SharedPreferences sharedPreferences = context.getSharedPreferences("NESHAN", 0);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("online_layer_" + layerId, jsonData.getJSONObject("res").toString());
            editor.putLong("online_layer_last_request_" + layerId, System.currentTimeMillis());
            editor.apply();

            jsonData = jsonData.getJSONObject("res");
            JSONArray dataArray = jsonData.getJSONArray("data");
            Map<Integer, JSONObject> metaInformation = new HashMap<>();
            Map<Integer, Integer> idMap = getServerIdMap();
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject dataObject = dataArray.getJSONObject(i);
                Integer localId = idMap.get(dataObject.getInt("point_id"));
                if (localId != null)
                    metaInformation.put(localId, dataObject);
            }


            StringBuilder builder = new StringBuilder("insert into metadata (point_id,dic_id,value) values\n");
            List<String> values = new ArrayList<>();
            // Every element in the layer is a marker added by the load task, so each has an "id"
            // tag and can be cast to Marker; only markers with a server entry are recoloured and
            // contribute rows.
            VectorElementVector vectorElementVector = getAll();
            for (int i = 0; i < vectorElementVector.size(); i++) {
                int markerId = Integer.parseInt(vectorElementVector.get(i).getMetaDataElement("id"));
                JSONObject object = metaInformation.get(markerId);
                if (object != null) {
                    ((Marker) vectorElementVector.get(i)).setStyle(styleCache.get(object.getString("color")));
                    // Both helpers walk the keys of the same unchanged metadata object, so each ?
                    // placeholder in the SQL lines up with the next collected string.
                    appendMetadataValues(builder, markerId, object.getJSONObject("metadata"));
                    collectMetadataValues(values, object.getJSONObject("metadata"));
                }
            }
            // drop the trailing comma of the last value row
            String query = builder.toString().trim();
            // With rows "(12,3,?),\n(12,5,NULL),\n" the trimmed text ends in "NULL),", and cutting
            // one character leaves "(12,5,NULL)".
            query = query.substring(0, query.length() - 1);
            Connection connection = null;
            PreparedStatement preparedStatement = null;
            try {
                connection = ApiFactory.openDatabase(context);
                preparedStatement = connection.prepareStatement(query);
                // JDBC parameters are 1-based, so value i binds to placeholder i + 1.
                for (int i = 0; i < values.size(); i++) {
                    preparedStatement.setString(i + 1, values.get(i));
                }
                preparedStatement.execute();

            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                closeQuietly(null, preparedStatement, connection);
            }
            // Runs after the insert so the recoloured markers are redrawn; it also runs when the
            // insert failed.
            notifyChanged();
        }

        /**
         * Maps each server_id of this layer's points to its local id. A duplicate server_id keeps
         * the last row read, and a database error yields an empty map so callers simply find no
         * matches.
         */
        private Map<Integer, Integer> getServerIdMap() {
            Map<Integer, Integer> idMap = null;
            Connection connection = null;
            PreparedStatement preparedStatement = null;
            ResultSet resultSet = null;
            try {
                connection = ApiFactory.openDatabase(context);
                preparedStatement = connection.prepareStatement("SELECT id,server_id from points WHERE layer_id=?");
                preparedStatement.setInt(1, layerId);
                resultSet = preparedStatement.executeQuery();
                idMap = new HashMap<>();
                while (resultSet.next()) {
                    idMap.put(resultSet.getInt("server_id"), resultSet.getInt("id"));
                }
            } catch (SQLException e) {
                e.printStackTrace();
                idMap = new HashMap<>();
            } finally {
                closeQuietly(resultSet, preparedStatement, connection);
            }
            return idMap;
        }

        /**
         * Closes in reverse order of opening, each in its own try so one failed close does not
         * skip the others; null arguments are skipped.
         */
        private void closeQuietly(ResultSet resultSet, PreparedStatement preparedStatement, Connection connection) {
            try {
                if (resultSet != null) resultSet.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            try {
                if (preparedStatement != null) preparedStatement.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            try {
                if (connection != null) connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        /**
         * Emits one value row per metadata key, each key being a dictionary id parsed as an int.
         * For marker 12 and {"3":"red","5":null} it appends "(12,3,?),\n(12,5,NULL),\n". A
         * non-numeric key throws NumberFormatException.
         */
        private void appendMetadataValues(StringBuilder builder, int markerId, JSONObject metadata) throws JSONException {
            Iterator<String> dicIdsIterator = metadata.keys();
            while (dicIdsIterator.hasNext()) {
                String dicId = dicIdsIterator.next();
                if (metadata.isNull(dicId))
                    builder.append(String.format(Locale.US, "(%d,%d,NULL),\n", markerId, Integer.parseInt(dicId)));
                else
                    builder.append(String.format(Locale.US, "(%d,%d,?),\n", markerId, Integer.parseInt(dicId)));
            }
        }

        /**
         * Null values add no value, matching their literal NULL row.
         */
        private void collectMetadataValues(List<String> values, JSONObject metadata) throws JSONException {
            Iterator<String> dicIdsIterator = metadata.keys();
            while (dicIdsIterator.hasNext()) {
                String dicId = dicIdsIterator.next();
                if (!metadata.isNull(dicId))
                    values.add(metadata.getString(dicId));
            }
        }

        /**
         * uuid carries the login token from AppHelper, and resName is "res", the key saveResponse
         * reads the payload from.
         */
        private Map<String, String> buildRequestParams() {
            Map<String, String> params = new HashMap<>();
            params.put("module", "NativeV4");
            params.put("method", "getOnlineLayer");
            params.put("id", layerId + "");
            params.put("uuid", AppHelper.getLoginToken(context));
            params.put("resName","res");
            return params;
        }
    }
}
