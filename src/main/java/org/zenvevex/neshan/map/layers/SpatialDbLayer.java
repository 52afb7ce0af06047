/*
 * Draws the points and lines of one tagged group from the local spatial database, using table and
 * column names supplied by the caller. The constructor derives a numeric tag from the map layer's
 * name and starts a background task. The task first adds a marker, with an icon loaded from
 * assets, for every point row whose filter column equals the tag. It then reads each line row's
 * geometry and colour and adds translucent lines, flattening nested geometry collections through
 * toLineGeometries; elements are added to the inherited layer from the worker thread.
 */
package org.zenvevex.neshan.map.layers;

import android.content.Context;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.BaseLayer;
import org.zenvevex.neshan.map.layers2.MapLayer;
import org.zenvevex.neshan.tools.api.ApiFactory;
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

class SpatialDbLayer extends BaseLayer {


    private final String filterColumn;
    private final String iconName;
    private final String pointsTable;
    private final String linesTable;
    private final Context context;
    /**
     * Numeric tag matched against the filter column in both tables; 0 when the layer name carries
     * none.
     */
    private final int tagId;


    public SpatialDbLayer(Context context, MapLayer mapLayer, String linesTable, String pointsTable, String filterColumn, String iconName) {
        super(MapView.projection);
        this.context = context;
        this.tagId = parseTagId(mapLayer);
        this.linesTable = linesTable;
        this.pointsTable = pointsTable;
        this.filterColumn = filterColumn;
        this.iconName = iconName;
        new LoadTask().execute();
    }


    /**
     * Takes the digits after the last underscore of the first "__word_digits" run. For
     * "__metro_line_12", the greedy \w+ first swallows "metro_line_12" and then backs off to
     * "metro_line" so that "_12" matches, giving 12. No match, or digits too large for an int,
     * returns 0.
     */
    private int parseTagId(MapLayer mapLayer) {
        String layerName = mapLayer.getName();
        Pattern pattern = Pattern.compile("__\\w+_(\\d+)");
        Matcher matcher = pattern.matcher(layerName);
        try {
            if (matcher.find()) {
                return Integer.parseInt(matcher.group(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


    @SuppressWarnings("unchecked")
    private class LoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Table and column names from the constructor are spliced into the SQL text, since
            // identifiers cannot be bound; only the tag value is a bound parameter.
            String sql = "SELECT ST_X(GEOMETRY) as x, ST_Y(GEOMETRY) as y FROM " + pointsTable + "  s WHERE s." + filterColumn + "=?";
            Connection connection = null;
            PreparedStatement preparedStatement = null;
            try {
                connection = ApiFactory.openDatabase(context);
                connection = SFSUtilities.wrapConnection(connection);
                preparedStatement = connection.prepareStatement(sql);
                preparedStatement.setInt(1, tagId);
                SpatialResultSet spatialResultSet = (SpatialResultSet) preparedStatement.executeQuery().unwrap(SpatialResultSet.class);
                MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                markerStyleBuilder.setSize(20);
                // The marker bitmap is read from the assets folder under "icons/", so iconName
                // must name a file there.
                markerStyleBuilder.setBitmap(BitmapUtils.loadBitmapFromAssets("icons/" + iconName));
                markerStyleBuilder.setHideIfOverlapped(false);
                MarkerStyle markerStyle = markerStyleBuilder.buildStyle();
                while (spatialResultSet.next()) {
                    add(new Marker(new MapPos(spatialResultSet.getDouble("x"), spatialResultSet.getDouble("y")), markerStyle));
                }
                // Closed here because the variable is reused for the line query; finally closes
                // only the statement it holds last.
                preparedStatement.close();
                preparedStatement = connection.prepareStatement("SELECT geometry,color from " + linesTable + " WHERE " + filterColumn + "=?");
                preparedStatement.setInt(1, tagId);
                ResultSet resultSet = preparedStatement.executeQuery();
                spatialResultSet = (SpatialResultSet) resultSet.unwrap(SpatialResultSet.class);


                while (spatialResultSet.next()) {
                    List<LineGeometry> lineGeometries = toLineGeometries(spatialResultSet.getGeometry("geometry"));
                    if (lineGeometries == null) {
                        continue;
                    }
                    try {
                        LineStyleBuilder lineStylebuilder = new LineStyleBuilder();
                        // Width 5, narrower than the width 7 used for metro lines.
                        lineStylebuilder.setWidth(5);
                        lineStylebuilder.setLineJointType(LineJointType.LINE_JOINT_TYPE_ROUND);
                        lineStylebuilder.setStretchFactor(10);
                        // keep the stored RGB and apply a fixed translucent alpha
                        int color = (Color.parseColor(spatialResultSet.getString("color")))
                                & (0x00ffffff) | (0x90000000);
                        // For example, "#00FF00" becomes 0xFF00FF00, masked to 0x0000FF00 and ORed
                        // to 0x9000FF00.
                        lineStylebuilder.setColor(new org.zenvevex7.graphics.Color(color));
                        for (LineGeometry lineGeoemtry : lineGeometries) {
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
                // Closing the statement also closes its result set.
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
         * Recursively flattens a JTS geometry: collection members are visited in turn, each
         * LineString becomes one LineGeometry from its x and y coordinates, and other types or
         * null add nothing.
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
