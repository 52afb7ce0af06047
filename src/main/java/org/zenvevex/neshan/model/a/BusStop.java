/*
 * Builds a bus stop from one spatial result row, reducing its geometry to a single map position
 * and keeping the served lines as raw text.
 */
package org.zenvevex.neshan.model.a;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex7.core.MapPos;

public class BusStop {
    public int id;
    public String title;
    public MapPos position;
    public String lines;
    /**
     * Empty on construction; nothing here fills it.
     */
    public List<BusLine> buses = new ArrayList<BusLine>();


    public BusStop() {

    }
    public BusStop(SpatialResultSet recordSet) throws SQLException{
        this();
        id = recordSet.getInt("ID");
        title = recordSet.getString("TITLE");
        lines = recordSet.getString("LINES");
        Geometry geometry = recordSet.getGeometry("geometry");
        // Takes the coordinate from getCoordinate, which for a point geometry is the point itself;
        // x is passed first, then y.
        position = new MapPos(geometry.getCoordinate().x,geometry.getCoordinate().y);
    }
}
