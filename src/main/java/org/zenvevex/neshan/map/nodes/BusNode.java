/*
 * Draws a bus line on the map. The route comes from TaxiNode as lines, and the stations are read
 * from the local database on a background AsyncTask and added as markers to the same data source.
 * The stations are those linked to this node's id through STATION_LINE, so the id must be the
 * line's id. addToMap draws the route first and then starts the loader, so the stations appear
 * after the route, once the query finishes.
 */
package org.zenvevex.neshan.map.nodes;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.datasources.LocalVectorDataSource;
import org.zenvevex7.styles.MarkerStyle;
import org.zenvevex7.styles.MarkerStyleBuilder;
import org.zenvevex7.utils.BitmapUtils;
import org.zenvevex7.vectorelements.Marker;

public class BusNode extends TaxiNode {
    /**
     * geometry is the route handed to TaxiNode. When location is given, its centroid replaces the
     * route's interior point as the node's marker position.
     */
    public BusNode(int id, Geometry location, Geometry geometry, String name, String description, String icon, String label) {
        super(id, geometry, name, description, icon, label);
        if (location != null)
            setPosition(new MapPos(location.getCentroid().getX(), location.getCentroid().getY()));
    }

    @Override
    public void addToMap(Context context, LocalVectorDataSource dataSource) {
        super.addToMap(context, dataSource);
        // A new task starts on each call, so calling addToMap twice adds every station marker
        // twice.
        new BusStationLoader().execute(context, dataSource, false);
    }

    /**
     * Raw AsyncTask: the arguments arrive as an Object array, with the Context first and the data
     * source second.
     */
    private class BusStationLoader extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            return loadStations(objects);
        }

        protected Void loadStations(Object... objects) {
            Context context = (Context) objects[0];
            LocalVectorDataSource localVectorDataSource = (LocalVectorDataSource) objects[1];

            Connection connection = null;
            PreparedStatement statement = null;
            ResultSet resultSet = null;
            try {

                connection = ApiFactory.openDatabase(context);
                statement = connection
                        .prepareStatement("SELECT s.ID as bid, ST_X(GEOMETRY) as x, ST_Y(GEOMETRY) as y FROM BUS_STATIONS  s join STATION_LINE sl on (s.ID=sl.STATION_ID) WHERE sl.LINE_ID=?");
                // Binds this node's id as LINE_ID, so one marker is made per station row joined to
                // this line.
                statement.setInt(1, getId());
                resultSet = statement.executeQuery();

                // One style is built and shared by all station markers: size 20, the bus icon, and
                // never hidden when markers overlap.
                MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                markerStyleBuilder.setSize(20);
                markerStyleBuilder.setBitmap(BitmapUtils.
                        createBitmapFromAndroidBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_marker_bus)));
                markerStyleBuilder.setHideIfOverlapped(false);

                MarkerStyle markerStyle = markerStyleBuilder.buildStyle();

                while (resultSet.next()) {
                    Marker marker = new Marker(new MapPos(resultSet.getDouble("x"), resultSet.getDouble("y")), markerStyle);
                    marker.setMetaDataElement("type", "bus_station");
                    // The station id is stored as a string under id. The type bus_station tells
                    // these markers apart from POINode markers, which have type point.
                    marker.setMetaDataElement("id", "" + resultSet.getInt("bid"));
                    localVectorDataSource.add(marker);
                }
            } catch (SQLException e) {
                // On a query error, markers added before the failure stay in the data source.
                e.printStackTrace();
            } finally {
                // Closes in reverse order of opening, each in its own try, so a failing close does
                // not skip the next one.
                try {
                    if (resultSet != null) resultSet.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                try {
                    if (statement != null) statement.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                try {
                    if (connection != null) connection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
}
