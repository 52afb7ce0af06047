/*
 * Draws a metro line: the route lines from TaxiNode in lineColor with a fixed translucency, plus
 * station markers loaded in the background from METRO_STATIONS rows whose LINENUMBER equals this
 * node's id. Unlike BusNode, addToMap does not call the parent's addToMap, so no route in the
 * default blue is drawn first. Its station markers carry no type or id metadata.
 */
package org.zenvevex.neshan.map.nodes;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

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

public class MetroNode extends BusNode {
    private int lineColor;

    @Override
    public void addToMap(Context context, LocalVectorDataSource localVectorDataSource) {
        // Keeps lineColor's RGB bytes and forces the alpha byte to 0x70; for example, 0xFF3366CC
        // becomes 0x703366CC.
        addLines(localVectorDataSource, (lineColor & (0x00FFFFFF)) | 0x70000000);
        new MetroStationLoader().execute(context, localVectorDataSource);
    }

    protected MetroNode() {
        super(0, null, null, null, null, null, null);
    }

    private class MetroStationLoader extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            return loadStations(objects);
        }

        /**
         * The Context comes first and the data source second. The connection is closed when the
         * try block ends, whether the query succeeds or fails.
         */
        protected Void loadStations(Object... objects) {
            Context context = (Context) objects[0];
            LocalVectorDataSource localVectorDataSource = (LocalVectorDataSource) objects[1];

            try (Connection connection = ApiFactory.openDatabase(context)) {

                PreparedStatement statement = connection
                        .prepareStatement("SELECT ST_X(GEOMETRY) as x, ST_Y(GEOMETRY) as y FROM METRO_STATIONS  s WHERE s.LINENUMBER=?");
                statement.setInt(1, getId());
                ResultSet resultSet = statement.executeQuery();

                MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                // Same look as the bus stops but with the metro icon: size 20, one style shared by
                // all markers, never hidden on overlap.
                markerStyleBuilder.setSize(20);
                markerStyleBuilder.setBitmap(BitmapUtils.
                        createBitmapFromAndroidBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_marker_metro)));
                markerStyleBuilder.setHideIfOverlapped(false);

                MarkerStyle markerStyle = markerStyleBuilder.buildStyle();

                while (resultSet.next()) {
                    localVectorDataSource.add(new Marker(new MapPos(resultSet.getDouble("x"), resultSet.getDouble("y")), markerStyle));
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}
