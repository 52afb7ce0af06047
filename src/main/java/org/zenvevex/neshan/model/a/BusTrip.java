/*
 * Reads one trip row from a spatial result set: its ids, start, end, course text and geometry.
 */
package org.zenvevex.neshan.model.a;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.SQLException;

import org.h2gis.utilities.SpatialResultSet;

public class BusTrip {
    public int id;
    public float tripId;
    public String start;
    public String end;
    public String course;
    public Geometry geometry;

    public BusTrip() {
    }

    /**
     * Does not call the no-argument constructor, which has no body, so nothing is skipped.
     */
    public BusTrip(SpatialResultSet recordSet) throws SQLException{
        id = recordSet.getInt("ID");
        // TID is read as a float, so code comparing trip ids works with that type.
        tripId = recordSet.getFloat("TID");
        start = recordSet.getString("START");
        end = recordSet.getString("END");
        course = recordSet.getString("COURSE");
        geometry = recordSet.getGeometry("GEOMETRY");
    }
}
