/*
 * Runs spatial queries for the current player against the local H2 points table, with geometries
 * in SRID 3857 (Web Mercator). The two proximity methods fill a connection-local temporary table
 * tbl with the ids and distances of points whose geometry overlaps a buffer around x,y. They then
 * join tbl back to points, excluding points the player owns or edited, traps, non-transparent
 * points and points already validated. getDensityBundle turns that set into a weighted density and
 * returns results only above a threshold, while getNearbyPointIds returns every match. The other
 * two methods read the group column for one id and build map markers from metadata. Caught
 * exceptions are printed and leave null or an empty or partial list.
 */
package org.zenvevex.neshan.tools.api;

import android.content.Context;
import android.os.Bundle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.zenvevex.neshan.routing.directions.PointData;
import org.zenvevex.neshan.zurich.session.UserProfile;

public class PointQueries {

    /**
     * Returns null when the weighted density is below 10, when the query yields no row, or on any
     * caught exception.
     */
    public static Bundle getDensityBundle(Context context, double x, double y) {
        try {
            // Each call gets a new connection, so the temporary table never exists yet and must be
            // created here.
            Connection conn = ApiFactory.openDatabase(context);
            int playerId = UserProfile.getInstance(context).getPlayerId();

            // A LOCAL TEMPORARY table is visible only to this session and goes away with the
            // connection.
            String sql = "CREATE MEMORY LOCAL TEMPORARY TABLE tbl (Id int, distance float ) ";
            PreparedStatement statement = conn.prepareStatement(sql);
            statement.execute();

            // && tests bounding-box overlap, so points in the box corners beyond the radius also
            // get in; their true distance is stored for weighting.
            sql = "         INSERT INTO tbl(Id, distance) " +
                    " SELECT pt.Id, st_distance(pt.geometry, st_geomfromtext(?1,3857)) as distance " +
                    " FROM points pt " +
                    " WHERE ST_BUFFER(st_geomfromtext(?1,3857),?2) && pt.geometry ";

            statement = conn.prepareStatement(sql);
            // Locale.US keeps '.' as the decimal separator so the WKT parses, e.g. "POINT
            // (5712345.500000 4212345.250000)".
            statement.setString(1, String.format(Locale.US, "POINT (%f %f)", x, y));
            // Buffer radius in SRID 3857 units.
            statement.setInt(2, 1000);
            statement.execute();

            // Each point adds 200 / max(100, distance): a point 50 away adds 2 and one 400 away
            // adds 0.5, so density 10 needs, for example, five points within 100.
            sql = "      SELECT Count(p.Id) AS cnt, " +
                    "        SUM(?1 / GREATEST(100, tbl.distance) ) AS density " +
                    " FROM points p " +
                    "       INNER JOIN tbl ON tbl.Id = p.Id " +
                    "  WHERE (player_id IS NULL OR player_id != ?2) " +
                    "       AND (editor_id IS NULL OR editor_id != ?2 ) " +
                    "       AND is_trap = 0 " +
                    "       AND is_transparent = 1 " +
                    "       AND is_validate IS NULL ";

            statement = conn.prepareStatement(sql);
            // Bound as a double so the division is done in floating point.
            statement.setDouble(1, 200);
            statement.setInt(2, playerId);
            ResultSet rs = statement.executeQuery();

            // SUM over no rows is NULL, which getFloat reads as 0, so an area with no matching
            // points falls below the threshold.
            if (rs.next() && rs.getFloat("density") >= 10) {
                int count = rs.getInt("cnt");

                ArrayList<Integer> entityList = new ArrayList<>();

                // Same filters as the count, limited to the 20 nearest; equal distances put the
                // higher group first, and `group` is quoted because it is a reserved word.
                sql = "   SELECT TOP 20 `group` " +
                        " FROM points p " +
                        "      INNER JOIN tbl ON tbl.Id = p.Id " +
                        "  WHERE (player_id IS NULL OR player_id != ?1) " +
                        "       AND (editor_id IS NULL OR editor_id != ?1 ) " +
                        "       AND p.is_trap = 0 " +
                        "       AND is_transparent = 1 " +
                        "       AND is_validate IS NULL " +
                        " ORDER BY tbl.distance ASC, " +
                        "          `group` DESC";
                statement = conn.prepareStatement(sql);
                statement.setInt(1, playerId);

                rs = statement.executeQuery();
                while (rs.next()) {
                    entityList.add(rs.getInt(1));
                }

                Bundle bundle = new Bundle();
                bundle.putInt("count", count);
                bundle.putIntegerArrayList("entity_list", entityList);
                rs.close();
                conn.close();
                return bundle;
            }


            // Reached when the density is under the threshold; the method then returns null.
            rs.close();
            conn.close();
        }
        catch (SQLException ex) {
            ex.printStackTrace();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * distance sets the buffer radius; the list holds the group column of every matching point,
     * nearest first.
     */
    public static ArrayList<Integer> getNearbyPointIds(Context context, double x, double y, int distance) {
        ArrayList<Integer> entityList = new ArrayList<>();
        try {
            Connection conn = ApiFactory.openDatabase(context);
            int playerId = UserProfile.getInstance(context).getPlayerId();

            String sql = "CREATE MEMORY LOCAL TEMPORARY TABLE tbl (Id int, distance float ) ";
            PreparedStatement statement = conn.prepareStatement(sql);
            statement.execute();

            // The SQL matches getDensityBundle, except that the radius comes from the caller.
            sql = "         INSERT INTO tbl(Id, distance) " +
                    " SELECT pt.Id, st_distance(pt.geometry, st_geomfromtext(?1,3857)) as distance " +
                    " FROM points pt " +
                    " WHERE ST_BUFFER(st_geomfromtext(?1,3857),?2) && pt.geometry ";

            statement = conn.prepareStatement(sql);
            statement.setString(1, String.format(Locale.US, "POINT (%f %f)", x, y));
            statement.setInt(2, distance);
            statement.execute();


            sql = "   SELECT `group` " +
                    " FROM points p " +
                    "      INNER JOIN tbl ON tbl.Id = p.Id " +
                    "  WHERE (player_id IS NULL OR player_id != ?1) " +
                    "       AND (editor_id IS NULL OR editor_id != ?1 ) " +
                    "       AND p.is_trap = 0 " +
                    "       AND is_transparent = 1 " +
                    "       AND is_validate IS NULL " +
                    " ORDER BY tbl.distance ASC, " +
                    "          `group` DESC";
            statement = conn.prepareStatement(sql);
            statement.setInt(1, playerId);

            ResultSet rs = statement.executeQuery();
            // The list stays empty if nothing matches, or is partial if an exception stops the
            // loop.
            while (rs.next()) {
                entityList.add(rs.getInt(1));
            }
            rs.close();
            conn.close();
        }
        catch (SQLException ex) {
            ex.printStackTrace();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return entityList;
    }


    /**
     * Returns one entry per row with this id, or an empty list when there is none or an
     * SQLException occurs.
     */
    public static ArrayList<Integer> getGroupsById(Context context, int entityId) {
        ArrayList<Integer> entityList = new ArrayList<>();
        try {
            Connection conn = ApiFactory.openDatabase(context);
            String sql = "SELECT `group` FROM points WHERE id=?";

            PreparedStatement statement = conn.prepareStatement(sql);
            statement.setInt(1, entityId);

            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                entityList.add(rs.getInt(1));
            }

            conn.close();
        }
        catch (SQLException ex) {
            ex.printStackTrace();
        }
        return entityList;
    }

    public static List<PointData> loadPointMarkers(Context context) {
        // The TreeMap keyed by point id sorts ascending and keeps the last row per id; reversing
        // later gives descending id order.
        Map<Integer, PointData> result = new TreeMap<>();
        List<PointData> res = new ArrayList<>();

        try {
            Connection conn = ApiFactory.openDatabase(context);
            Statement statement;

            // Each subquery picks one value per point for a metadata field in layer 20000, and the
            // inner joins drop points that lack any of title, icontype or iconcolor.
            String query = "         SELECT POINTS.ID as point_id,\n" +
                    "        st_x(points.geometry) as x,\n" +
                    "        st_y(points.geometry) as y,\n" +
                    "        p1.title,\n" +
                    "        icontype,\n" +
                    "        iconcolor\n" +
                    " FROM POINTS\n" +
                    "     JOIN\n" +
                    "     ( SELECT point_id,\n" +
                    "               VALUE as title\n" +
                    "        FROM metadata\n" +
                    "             JOIN METADATA_DIC on METADATA.DIC_ID = METADATA_DIC.ID\n" +
                    "        WHERE METADATA_DIC.FIELDNAME ='title' AND LAYER_ID = 20000\n" +
                    "        GROUP BY point_id\n" +
                    "      ) AS p1  ON POINTS.ID = p1.POINT_ID\n" +
                    "     JOIN\n" +
                    "     ( SELECT point_id,\n" +
                    "               VALUE as icontype\n" +
                    "        FROM metadata\n" +
                    "             JOIN METADATA_DIC on METADATA.DIC_ID = METADATA_DIC.ID\n" +
                    "        WHERE METADATA_DIC.FIELDNAME ='icontype' AND LAYER_ID = 20000\n" +
                    "        GROUP BY point_id\n" +
                    "      ) AS p2  ON POINTS.ID = p2.POINT_ID\n" +
                    "     JOIN\n" +
                    "     ( SELECT point_id,\n" +
                    "               VALUE as iconcolor\n" +
                    "        FROM metadata\n" +
                    "             JOIN METADATA_DIC on METADATA.DIC_ID = METADATA_DIC.ID\n" +
                    "        WHERE METADATA_DIC.FIELDNAME ='iconcolor' AND LAYER_ID = 20000\n" +
                    "        GROUP BY point_id\n" +
                    "      ) AS p3  ON POINTS.ID = p3.POINT_ID\n" +
                    "      JOIN LAYERS ON POINTS.LAYER_ID = LAYERS.ID";

            statement = conn.createStatement();

            ResultSet records = statement.executeQuery(query);

            while (records.next()) {
                PointData item;
                try {
                    // A row PointData can't map is printed and skipped, so the remaining markers
                    // still load.
                    item = new PointData(records);
                    result.put(records.getInt("POINT_ID"), item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            res.addAll(result.values());

            Collections.reverse(res);

            records.close();
            statement.close();
            conn.close();
        } catch (Exception ex){
            ex.printStackTrace();
        }

        return res;
    }

}
