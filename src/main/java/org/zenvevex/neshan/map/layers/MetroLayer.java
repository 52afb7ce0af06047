/*
 * Draws one metro line on the map from the local spatial database. The constructor stores the line
 * number and immediately starts a background task that fills the layer. The task wraps the
 * connection with H2GIS so geometry columns can be read. It first adds a marker for every station
 * of that line, all sharing one icon style. It then reads each stored route geometry with its
 * colour and adds translucent lines for it, using toLineGeometries to flatten nested geometry
 * collections; all elements are added to the inherited layer from the worker thread.
 */
package org.zenvevex.neshan.map.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.BaseLayer;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.geometry.LineGeometry;
import org.zenvevex7.styles.LineJointType;
import org.zenvevex7.styles.LineStyleBuilder;
import org.zenvevex7.styles.MarkerStyle;
import org.zenvevex7.styles.MarkerStyleBuilder;
import org.zenvevex7.utils.BitmapUtils;
import org.zenvevex7.vectorelements.Line;
import org.zenvevex7.vectorelements.Marker;
import org.zenvevex7.wrappedcommons.MapPosVector;

class MetroLayer extends BaseLayer {


    /**
     * Database line number after the offset, bound as the parameter of both queries; a layer id of
     * 15003 becomes 3.
     */
    private final int lineNumber;
    private final Context context;

    public MetroLayer(Context context, int lineNumber) {
        super(MapView.projection);
        this.context = context;
        // layer ids for metro lines are offset by 15000
        this.lineNumber = lineNumber - 15000;
        // Loading begins as soon as the layer is constructed, so the layer stays empty until the
        // task adds its elements; the task returns no result and overrides no UI-thread callback.
        new MetroLoadTask().execute();
    }


    @SuppressWarnings("unchecked")
    private class MetroLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Connection connection = null;
            PreparedStatement preparedStatement = null;
            try {
                connection = ApiFactory.openDatabase(context);
                // Wrapping lets the result sets be unwrapped to SpatialResultSet so geometry
                // columns come back as JTS geometries; the wrapped connection is the one closed in
                // finally.
                connection = SFSUtilities.wrapConnection(connection);
                preparedStatement = connection.prepareStatement("SELECT ST_X(GEOMETRY) as x, ST_Y(GEOMETRY) as y FROM METRO_STATIONS  s WHERE s.LINENUMBER=?");
                preparedStatement.setInt(1, lineNumber);
                SpatialResultSet spatialResultSet = (SpatialResultSet) preparedStatement.executeQuery().unwrap(SpatialResultSet.class);
                // One marker style is built before the loop and shared by every station marker;
                // setHideIfOverlapped(false) keeps stations drawn even when they overlap.
                MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                markerStyleBuilder.setSize(20);
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_marker_metro);
                markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(bitmap));
                markerStyleBuilder.setHideIfOverlapped(false);
                MarkerStyle markerStyle = markerStyleBuilder.buildStyle();
                while (spatialResultSet.next()) {
                    add(new Marker(new MapPos(spatialResultSet.getDouble("x"), spatialResultSet.getDouble("y")), markerStyle));
                }
                // The station statement is closed here because the variable is reused; the finally
                // block only closes whichever statement it holds last.
                preparedStatement.close();
                preparedStatement = connection.prepareStatement("SELECT geometry,color from metro_lines WHERE linenumber=?");
                preparedStatement.setInt(1, lineNumber);
                ResultSet resultSet = preparedStatement.executeQuery();
                spatialResultSet = (SpatialResultSet) resultSet.unwrap(SpatialResultSet.class);
                while (spatialResultSet.next()) {
                    List<LineGeometry> lineGeometries = toLineGeometries(spatialResultSet.getGeometry("geometry"));
                    if (lineGeometries == null) {
                        continue;
                    }
                    // Per-row guard: a colour string that Color.parseColor rejects throws
                    // IllegalArgumentException, which is logged and skips only this row's lines
                    // while later rows still load.
                    try {
                        LineStyleBuilder lineStylebuilder = new LineStyleBuilder();
                        lineStylebuilder.setWidth(7);
                        lineStylebuilder.setLineJointType(LineJointType.LINE_JOINT_TYPE_ROUND);
                        lineStylebuilder.setStretchFactor(10);
                        // keep the stored RGB and apply a fixed translucent alpha
                        int color = (Color.parseColor(spatialResultSet.getString("color")))
                                & (0x00ffffff) | (0x90000000);
                        // For example, a stored "#3366CC" parses to 0xFF3366CC, masking gives
                        // 0x003366CC and the OR yields 0x903366CC, an alpha of 144 out of 255.
                        lineStylebuilder.setColor(new org.zenvevex7.graphics.Color(color));
                        for (LineGeometry lineGeoemtry : lineGeometries) {
                            // Each part of a multi-part geometry becomes its own Line with the
                            // same width, joint and colour.
                            Line line = new Line(lineGeoemtry, lineStylebuilder.buildStyle());
                            add(line);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (preparedStatement != null) {
                        preparedStatement.close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Recursively flattens a JTS geometry. Collections such as MultiLineString are split into
         * their members, and each LineString, including a LinearRing, becomes one LineGeometry
         * built from its x and y coordinates. Points, polygons and null yield nothing, so a
         * MultiLineString of three parts returns three entries.
         */
        List<LineGeometry> toLineGeometries(Geometry geometry) {
            List<LineGeometry> lineGeometries = new ArrayList<>();
            if (geometry instanceof com.vividsolutions.jts.geom.GeometryCollection) {
                for (int n = 0; n < geometry.getNumGeometries(); n++) {
                    lineGeometries.addAll(toLineGeometries(geometry.getGeometryN(n)));
                }
            } else if (geometry instanceof com.vividsolutions.jts.geom.LineString) {
                Coordinate[] coords = ((com.vividsolutions.jts.geom.LineString) geometry).getCoordinates();
                MapPosVector positions = new MapPosVector();
                for (Coordinate coord : coords) {
                    positions.add(new MapPos(coord.x, coord.y));
                }
                LineGeometry lineGeometry = new LineGeometry(positions);
                lineGeometries.add(lineGeometry);
            }
            return lineGeometries;
        }
    }


}
