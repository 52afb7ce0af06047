/*
 * Turns road-type tags and database road codes into display labels, and finds the nearest road to
 * a map position. The three string mappers lowercase their input and match OpenStreetMap-style
 * highway tags. findNearestRoad runs a spatial query against the local database that ApiFactory
 * opens. It builds a PointCache titled with a Persian type prefix joined to the road's name.
 */
package org.zenvevex.neshan.helpers;

import android.content.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.zenvevex.neshan.routing.directions.PointCache;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex7.core.MapPos;

public class RoadNameHelper {

    /**
     * Trunk tags map to one Persian label; primary, secondary and tertiary tags (and their _link
     * forms) to another; residential to a third. Every other value keeps the generic default
     * label.
     */
    public static String getPersianRoadType(String osmType) {
        String result = "معبر";
        switch (osmType.toLowerCase()) {
            case "trunk":
            case "trunk_link":
                result = "بزرگراه";
                break;
            case "primary":
            case "primary_link":
            case "tertiary":
            case "tertiary_link":
            case "secondary":
            case "secondary_link":
                result = "خیابان";
                break;
            case "residential":
                result = "کوچه";
                break;
        }
        return result;
    }

    /**
     * Every value other than residential, including unknown or empty strings, counts as
     * non-residential.
     */
    public static boolean isNonResidentialRoad(String osmRoadClass) {
        switch (osmRoadClass.toLowerCase()) {
            case "residential":
                return false;

            default:
                return true;
        }
    }

    /**
     * Primary roads are reported as "boulevard", while secondary and tertiary ones fall to
     * "street", which is also the default for unknown tags.
     */
    public static String getRoadClassName(String osmType) {
        String result = "street";
        switch (osmType.toLowerCase()) {
            case "trunk":
            case "trunk_link":
                result = "highway";
                break;
            case "primary":
            case "primary_link":
                result = "boulevard";
                break;
            case "tertiary":
            case "tertiary_link":
            case "secondary":
            case "secondary_link":
                result = "street";
                break;
            case "residential":
                result = "alley";
                break;
        }
        return result;
    }

    /**
     * The returned PointCache is always marked as a road and carries pos. If no road lies within
     * range, or the query throws, it comes back without an id or title. Only a null pos returns
     * null.
     */
    public static PointCache findNearestRoad(Context context, MapPos pos) {
        if (pos == null)
            return null;

        PointCache point = new PointCache();
        point.setRoad(true);
        point.setX(pos.getX());
        point.setY(pos.getY());

        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            connection = ApiFactory.openDatabase(context);
            // Both ?1 placeholders refer to the same bound point. The && test against a 150-unit
            // buffer in SRID 3857 narrows the candidates before the distance ordering, and the
            // nearest one is taken.
            statement = connection.prepareStatement("select id, title, type from roads WHERE " +
                    "GEOMETRY &&  ST_BUFFER(st_geomfromtext(?1, 3857),150) " +
                    "ORDER by st_distance(geometry,st_geomfromtext(?1,3857)) limit 1");
            // Locale.US keeps the decimal point a period. For example x=5725000.5, y=3300000
            // becomes "POINT (5725000.500000 3300000.000000 0)".
            statement.setString(1, String.format(Locale.US, "POINT (%f %f 0)", pos.getX(), pos.getY()));
            resultSet = statement.executeQuery();
            if (resultSet.next()) {
                point.setId(resultSet.getInt("id"));
                int roadType = resultSet.getInt("type");
                point.setRoadType(roadType);
                String roadName = "";

                // Type codes 0 to 4 pick a Persian prefix with a trailing space. Any other code
                // leaves the prefix empty.
                switch (roadType) {
                    case 0:
                        roadName = "میدان ";
                        break;
                    case 1:
                        roadName = "بزرگراه ";
                        break;
                    case 2:
                    case 3:
                        roadName = "خیابان ";
                        break;
                    case 4:
                        roadName = "کوچه ";
                        break;
                }

                String title = resultSet.getString("title");
                if (title == null)
                    title = "";
                // Avoids doubling the type word. A title that already holds the word for boulevard
                // or the prefix is used alone; otherwise the prefix is prepended. With an empty
                // prefix, contains("") is true, so the bare title is used. With type 2 and a null
                // title, the result is just the prefix.
                if (title.contains("بلوار") || title.contains(roadName)) {
                    roadName = title;
                } else {
                    roadName += title;
                }
                point.setTitle(roadName);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // The result set, statement and connection are closed separately and in reverse order,
            // so a failure in one close still lets the later ones run.
            try {
                if (resultSet != null)
                    resultSet.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            try {
                if (statement != null)
                    statement.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            try {
                if (connection != null)
                    connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return point;
    }
}
