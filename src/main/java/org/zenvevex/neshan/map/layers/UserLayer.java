/*
 * Shows every point that a given user edited or played as a marker, and opens a point's details
 * when one of those markers is tapped. The constructor starts a background task that reads those
 * points with their layer table name and transparency flag. It builds one marker per row, using a
 * small cache of styles keyed by both values, and adds all markers in one batch at the end.
 * Markers are tagged with a class name and the point id, which the click handler uses to ask the
 * activity, on the UI thread, to show that point.
 */
package org.zenvevex.neshan.map.layers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.BaseLayer;
import org.zenvevex.map.overlay.ElementClickListener;
import org.zenvevex.map.util.BitmapConverter;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.map.LayerResources;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.datasources.LocalSpatialIndexType;
import org.zenvevex7.graphics.Color;
import org.zenvevex7.styles.MarkerStyle;
import org.zenvevex7.styles.MarkerStyleBuilder;
import org.zenvevex7.utils.BitmapUtils;
import org.zenvevex7.vectorelements.Marker;
import org.zenvevex7.vectorelements.VectorElement;
import org.zenvevex7.wrappedcommons.VectorElementVector;

public class UserLayer extends BaseLayer implements ElementClickListener {

    private final Context context;
    private final int userId;

    public UserLayer(Context context, int userId) {
        // Markers are kept in a KD-tree spatial index.
        super(MapView.projection, LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_KDTREE);
        this.context = context;
        this.userId = userId;
        new LoadUserPointsTask().execute();
    }

    @Override
    public boolean onElementClicked(final VectorElement element) {
        // Elements without this tag, including markers of other layers, return false; the context
        // must be a MainActivity for the cast below.
        if ("UserLayer".equals(element.getMetaDataElement("__class_name"))) {
            ((MainActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) context).showPoi(Integer.parseInt(element.getMetaDataElement("id")));
                }
            });
            // Returns true as soon as the show request is posted, before showPoi runs on the UI
            // thread.
            return true;
        }
        return false;
    }

    private class LoadUserPointsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {


            // Keys are the is_transparent flag ("true"/"false") followed by the layer type.
            LruCache<String, MarkerStyle> cache = new LruCache<String, MarkerStyle>(20) {
                // Called by get on a cache miss; with room for 20 styles, each flag-and-type pair
                // builds its icon once while it stays cached.
                @Override
                protected MarkerStyle create(String s) {

                    // Example: "falsebus" does not start with "true", so its first 5 characters
                    // are dropped and "bus" is the icon name; "truebus" drops 4.
                    boolean isTransparent = s.substring(0, 4).equals("true");
                    s = s.substring(isTransparent ? 4 : 5);
                    MarkerStyleBuilder builder = new MarkerStyleBuilder();
                    builder.setSize(30);
                    Drawable iconBitmap = LayerResources.loadIcon(context, s);
                    // An unknown icon name is logged and replaced by the "empty" icon, so the
                    // marker still appears.
                    if (iconBitmap == null) {
                        Log.e("layer", "" + s);
                        iconBitmap = LayerResources.loadIcon(context, "empty");
                    }
                    android.graphics.Bitmap converted = BitmapConverter.drawableToBitmap(iconBitmap);
                    builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(converted));
                    // Transparent points are tinted white at alpha 100 of 255; the others get -1,
                    // an int with every bit set, as the colour.
                    if (isTransparent)
                        builder.setColor(new org.zenvevex7.graphics.Color((short) 255, (short) 255, (short) 255, (short) 100));
                    else
                        builder.setColor(new org.zenvevex7.graphics.Color(-1));
                    return builder.buildStyle();
                }
            };

            // try-with-resources closes the statement and the connection on every exit path.
            try (Connection conn = ApiFactory.openDatabase(context);
                 PreparedStatement statement = conn.prepareStatement(
                        "select points.id, ST_X(geometry) as x, ST_Y(geometry) as y ,layers.`table` as type,is_transparent from points join layers on(layers.id=points.layer_id) WHERE editor_id=?1 or player_id=?1")) {

                // Both uses of ?1 take this one value, so rows match when the user is either the
                // editor or the player.
                statement.setInt(1, userId);
                ResultSet rs = statement.executeQuery();

                VectorElementVector vectorElementVector = new VectorElementVector();
                while (rs.next()) {
                    String type = rs.getString("type");
                    // The boolean's text followed by the type forms the cache key, for example
                    // true and "bus" give "truebus".
                    String idx = rs.getBoolean("is_transparent") + type;
                    MapPos mapPos = new MapPos(rs.getDouble("X"), rs.getDouble("Y"));
                    int id = rs.getInt("id");
                    Marker marker = new Marker(mapPos, (MarkerStyle) cache.get(idx));
                    marker.setMetaDataElement("__class_name", "UserLayer");
                    marker.setMetaDataElement("id", id + "");
                    vectorElementVector.add(marker);
                }
                // All markers are added together after the loop, so none appear until every row is
                // read, and an SQL error partway through adds none.
                addAll(vectorElementVector);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }

    }
}
