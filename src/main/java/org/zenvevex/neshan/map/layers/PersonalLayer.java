/*
 * Shows the points of one personal layer as map markers and opens a point's details when one is
 * tapped. The constructor starts a background task that queries the local spatial database for the
 * layer's points, each joined with its optional icon name and icon colour metadata. The task adds
 * one marker per point that has an icon. Each marker carries the point id and a class tag in its
 * metadata. The click handler checks that tag, parses the id and asks the activity, on the UI
 * thread, to show that point.
 */
package org.zenvevex.neshan.map.layers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.BaseLayer;
import org.zenvevex.map.overlay.ElementClickListener;
import org.zenvevex.map.util.BitmapConverter;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.map.LayerResources;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.styles.MarkerStyle;
import org.zenvevex7.styles.MarkerStyleBuilder;
import org.zenvevex7.utils.BitmapUtils;
import org.zenvevex7.vectorelements.Marker;
import org.zenvevex7.vectorelements.VectorElement;

class PersonalLayer extends BaseLayer implements ElementClickListener {

    /**
     * Used for database access and icon loading, and cast to MainActivity to show a tapped point,
     * so clicks only work when it is a MainActivity.
     */
    private final Context context;
    private final int layerId;

    public PersonalLayer(Context context, int layerId) {
        super(MapView.projection);
        this.context = context;
        this.layerId = layerId;
        // Loading starts as soon as the layer exists, and markers are added one by one as rows are
        // read rather than in one batch.
        new LoadPersonalPointsTask().execute();
    }

    @Override
    public boolean onElementClicked(final VectorElement element) {
        if (element instanceof Marker) {
            // Only markers tagged by the load task below are handled; any other element falls
            // through to the false return.
            if ("personalLayer".equals(element.getMetaDataElement("__class_name"))) {

                // A context that is not a MainActivity throws here and is only printed, so the tap
                // does nothing.
                try {
                    ((MainActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity) context).showPoi(Integer.parseInt(element.getMetaDataElement("id")));
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
        // Returns false in every case, including after a point has been shown.
        return  false;
    }

    private class LoadPersonalPointsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Connection conn = ApiFactory.openDatabase(context);
                try {
                // Each row gets x and y from the point geometry and, through two left joins, the
                // metadata values whose dictionary field is icontype or iconcolor; points without
                // that metadata still come back, with nulls in those columns.
                PreparedStatement statement = SFSUtilities.wrapConnection(conn).prepareStatement(
                        "SELECT points.*,\n" +
                                "ST_X(GEOMETRY) as x,\n" +
                                "ST_Y(GEOMETRY) as y,\n" +
                                "icon.point_icon,\n" +
                                "color.point_icon_color\n" +
                                "from points join layers\n" +
                                "on (points.layer_id=layers.id)\n" +
                                "left join \n" +
                                "(select point_id,\n" +
                                "value as point_icon\n" +
                                "from metadata join metadata_dic \n" +
                                "on(metadata.dic_id=metadata_dic.id and metadata_dic.fieldName='icontype')) as icon\n" +
                                "on(icon.point_id=points.id)\n" +
                                "left join\n" +
                                "(select point_id,\n" +
                                "value as point_icon_color\n" +
                                "from metadata join metadata_dic \n" +
                                "on(metadata.dic_id=metadata_dic.id and metadata_dic.fieldName='iconcolor')) as color\n" +
                                "on(color.point_id=points.id)\n" +
                                "WHERE layers.id=?1");

                // Binds ?1 so only points of this layer are returned.
                statement.setInt(1, layerId);
                ResultSet resultSet = statement.executeQuery();
                SpatialResultSet spatialResultSet;
                spatialResultSet = resultSet.unwrap(SpatialResultSet.class);

                while (spatialResultSet.next()) {
                    String icon = spatialResultSet.getString("point_icon");
                    // Rows whose icon name is null or blank get no marker at all.
                    if (StringUtils.hasText(icon)) {
                        try {
                            MarkerStyleBuilder builder = new MarkerStyleBuilder();
                            Drawable iconBitmap = LayerResources.loadIcon(context, icon);
                            android.graphics.Bitmap converted = BitmapConverter.drawableToBitmap(iconBitmap);
                            builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(converted));
                            int color;
                            try {
                                // A missing or unparseable colour string throws and falls back to
                                // magenta, so the icon is still shown.
                                color = Color.parseColor(spatialResultSet.getString("point_icon_color"));
                            } catch (Exception e) {
                                color = Color.MAGENTA;
                                e.printStackTrace();
                            }
                            builder.setColor(new org.zenvevex7.graphics.Color(color));
                            // Markers stay visible even when they overlap other elements.
                            builder.setHideIfOverlapped(false);
                            builder.setSize(35);
                            MarkerStyle markerStyle = builder.buildStyle();
                            Marker marker = new Marker(new MapPos(spatialResultSet.getDouble("x"), spatialResultSet.getDouble("y")), markerStyle);
                            // The id is stored as text and parsed back to an int by
                            // onElementClicked.
                            marker.setMetaDataElement("id", spatialResultSet.getString("id"));
                            marker.setMetaDataElement("__class_name", "personalLayer");
                            PersonalLayer.this.add(marker);

                        } catch (Exception e) {
                            // A failure for one point, such as an icon that cannot be loaded or
                            // converted, skips only that marker and the loop goes on.
                            e.printStackTrace();
                        }
                    }
                }
                statement.close();
                } finally {
                    // The connection is closed even when the query or reading rows throws.
                    conn.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }

    }
}
