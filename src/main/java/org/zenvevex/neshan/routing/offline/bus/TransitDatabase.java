/*
 * Reads the offline transit network from an H2 database stored under the app's data directory and
 * turns its rows into station, line, route-step and path objects for the bus router. Every query
 * method goes through getConnection, which opens the connection lazily and reopens it when closed,
 * so callers need no setup call. Each method catches all exceptions, prints them and returns its
 * default: null, an empty list, -1 or a zero pair, depending on the method. Loaded lines are kept
 * in an in-memory cache keyed by id, and the CSV helpers at the end expand the packed station,
 * node and shape columns of a line row.
 */
package org.zenvevex.neshan.routing.offline.bus;

import android.content.Context;

import com.fasterxml.jackson.databind.util.LRUMap;
import com.google.common.base.Strings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

public class TransitDatabase {
    private Connection connection = null;
    private Context context;
    /**
     * Bounded cache of lines already read by getLine, at most 1000 entries; only successful loads
     * are stored, so an unknown id is queried again on every call.
     */
    private LRUMap<Long, LineInfo> lineCache = new LRUMap<>(0, 1000);
    private LRUMap<Integer, Map<Integer, Integer>> transferCache = new LRUMap<>(0, 1000);

    public TransitDatabase(Context context) {
        this.context = context;
    }

    /**
     * Opens the H2 file database under the app's data directory on first use, and again whenever
     * the old connection reports that it is closed. If opening fails, the exception is printed and
     * the previous value (null or a closed connection) is returned, so the caller's
     * prepareStatement throws and lands in that caller's own catch.
     */
    public Connection getConnection() {
        try {
            if (connection == null || connection.isClosed()) {
                String path = context.getApplicationInfo().dataDir + "/plugins/routing";

                connection = DriverManager.getConnection("jdbc:h2:" + path, "routing_user", "DB_PASSWORD");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return connection;
    }

    /**
     * Returns null for a null id, when no row matches, or on any error. Columns are read by
     * position, so the SELECT list order must match the indexes below: Name fills uniqueId,
     * English_Name fills hashId and Transit fills transitId.
     */
    public StationInfo getStation(Long stationId) {
        StationInfo station = null;
        if (stationId != null) {
            try {
                String sql = "" +
                        "  SELECT Id, Lat, Lng, Name, English_Name, Transit, Address, Direction " +
                        " FROM  Station " +
                        " WHERE Id = ? " +
                        "";

                PreparedStatement statement = getConnection().prepareStatement(sql);
                statement.setLong(1, stationId);
                ResultSet resultSet = statement.executeQuery();
                if (resultSet.next()) {
                    station = new StationInfo();
                    station.lat = resultSet.getDouble(2);
                    station.lng = resultSet.getDouble(3);
                    station.uniqueId = resultSet.getString(4);
                    station.hashId = resultSet.getString(5);
                    station.transitId = resultSet.getInt(6);
                    station.address = resultSet.getString(7);
                    station.direction = resultSet.getString(8);
                }
                statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return station;
    }

    /**
     * Returns {lat, lng} for the station, or {0.0, 0.0} when the id is null, no row matches or the
     * query fails, so callers can't tell a real point at the origin from a miss.
     */
    public Double[] getStationCoords(Long stationId) {
        Double[] coords = new Double[]{0.0, 0.0};
        if (stationId != null) {
            try {
                String sql = "" +
                        "  SELECT Lat, Lng " +
                        " FROM  Station " +
                        " WHERE Id = ? " +
                        "";

                PreparedStatement statement = getConnection().prepareStatement(sql);
                statement.setLong(1, stationId);
                ResultSet resultSet = statement.executeQuery();
                if (resultSet.next()) {
                    coords = new Double[]{resultSet.getDouble(1), resultSet.getDouble(2)};
                }
                statement.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return coords;
    }

    /**
     * Picks one station of the given line that lies inside the given transit, counting only rows
     * with StationRow 0 or above; with no ORDER BY, which match comes first is left to the
     * database. Returns -1 when nothing matches or the query fails, and a null argument unboxed
     * inside the try also yields -1.
     */
    public Long findFirstStation(Integer transitId, Long lineId) {
        Long stationId = -1L;
        try {
            String sql = "" +
                    "  SELECT TOP 1 ts.Station " +
                    " FROM StationLine sl" +
                    "       INNER JOIN TransitStation ts ON sl.StationId = ts.Station " +
                    " WHERE ts.TransitId = ? " +
                    "       AND sl.Linettccid = ? " +
                    "      AND sl.StationRow >= 0 " +
                    "";

            PreparedStatement statement = getConnection().prepareStatement(sql);
            statement.setInt(1, transitId);
            statement.setLong(2, lineId);

            ResultSet resultSet = statement.executeQuery();
            stationId = resultSet.next() ? resultSet.getLong(1) : stationId;

            statement.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stationId;
    }

    /**
     * Returns the position (StationRow) of the station on the line, the first row if several
     * match, or null when the station is not on the line or the query fails.
     */
    public Long getStationRow(long stationId, long lineId) {
        Long row = null;
        try {
            String sql = "" +
                    "    SELECT StationRow " +
                    " FROM StationLine " +
                    " WHERE StationId = ? " +
                    "       AND Linettccid = ? " +
                    "";

            PreparedStatement statement = getConnection().prepareStatement(sql);
            statement.setLong(1, stationId);
            statement.setLong(2, lineId);

            ResultSet resultSet = statement.executeQuery();
            row = resultSet.next() ? resultSet.getLong(1) : null;

            statement.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return row;
    }

    /**
     * Collects the StationRow of every StationLine row whose station is either id on this line;
     * the rows carry no station id and come in database order. An empty list means neither station
     * is on the line, or the query failed.
     */
    public ArrayList<Long> getStationRows(long stationId1, long stationId2, long lineId) {
        ArrayList<Long> rows = new ArrayList<>();
        try {
            String sql = "" +
                    "    SELECT StationRow " +
                    " FROM StationLine " +
                    " WHERE StationId IN (?, ?) " +
                    "       AND Linettccid = ? " +
                    "";

            PreparedStatement statement = getConnection().prepareStatement(sql);
            statement.setLong(1, stationId1);
            statement.setLong(2, stationId2);
            statement.setLong(3, lineId);

            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                rows.add(resultSet.getLong(1));
            }
            statement.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rows;
    }

    /**
     * Returns the line with its packed CSV columns expanded, or null for a null id, an unknown id
     * or a failure.
     */
    public LineInfo getLine(Long lineId) {
        LineInfo line = null;

        if (lineId != null) {
            // Lines are cached by id once loaded.
            line = lineCache.get(lineId);

            // On a cache miss the row is loaded and cached. A malformed CSV value makes the parse
            // helpers throw NumberFormatException, which the catch below turns into a null result
            // with nothing cached.
            if (line == null) {
                PreparedStatement statement = null;
                try {
                    String sql = "" +
                            "  SELECT Id, LineNumber, PathType, Cost, LineType, Lenth, Title, English_Title, TTCCId, StationCSV, TransitCSV, ShapeCSV" +
                            "  FROM Lines l" +
                            " WHERE Id = ? " +
                            "";

                    statement = getConnection().prepareStatement(sql);
                    statement.setLong(1, lineId);
                    ResultSet resultSet = statement.executeQuery();
                    if (resultSet.next()) {
                        LineInfo loaded = new LineInfo();
                        loaded.id = resultSet.getLong(1);
                        loaded.label = resultSet.getString(2);
                        loaded.description = resultSet.getString(3);
                        loaded.cost = resultSet.getDouble(4);
                        loaded.type = resultSet.getString(5);
                        loaded.length = resultSet.getInt(6);
                        loaded.name = resultSet.getString(7);
                        loaded.hashedLabel = resultSet.getString(8);
                        loaded.ttccId = resultSet.getString(9);

                        String stationsCsv = resultSet.getString(10);
                        String transitsCsv = resultSet.getString(11);
                        String shapePtsCsv = resultSet.getString(12);

                        // For example, StationCSV "12,15,20" becomes stations {12, 15, 20}, and
                        // ShapeCSV "1.5,2.5,3.5,4.5" becomes two points, {1.5, 2.5} and {3.5,
                        // 4.5}.
                        loaded.stations = parseLongs(stationsCsv);
                        loaded.nodes = parseIntegers(transitsCsv);
                        loaded.shape = parseCoordinates(shapePtsCsv);

                        line = loaded;
                        lineCache.put(lineId, line);
                    }
                    statement.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // The statement is closed here as well, because the close at the end of the
                    // try is skipped once an exception is thrown.
                    try {
                        if (statement != null) statement.close();
                    } catch (SQLException ignored) {
                    }
                }
            }
        }

        return line;
    }

    /**
     * Lists the ids of the line's stations that belong to the given transit, in database order;
     * the list is empty when nothing matches or on error.
     */
    public ArrayList<Long> getLineStations(Integer transitId, Long lineId) {
        ArrayList<Long> lines = new ArrayList<>();
        try {
            String sql = "" +
                    "    SELECT sl.StationId " +
                    " FROM StationLine sl " +
                    "      INNER JOIN TransitStation ts on ts.Station = sl.StationId " +
                    "  WHERE ts.TransitId = ? " +
                    "       AND sl.Linettccid = ? " +
                    "";

            PreparedStatement statement = getConnection().prepareStatement(sql);
            statement.setInt(1, transitId);
            statement.setLong(2, lineId);

            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                lines.add(resultSet.getLong(1));
            }

            statement.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return lines;
    }

    /**
     * Selects only rows whose Neighbor equals transitId2, so every element equals transitId2. A
     * non-empty list means the pair is recorded in TransitNeighbor; an empty one means it isn't,
     * or the query failed.
     */
    public ArrayList<Long> getNeighbors(Integer transitId1, Integer transitId2) {
        ArrayList<Long> neighbors = new ArrayList<>();
        try {
            String sql = "" +
                    "   SELECT Neighbor " +
                    " FROM TransitNeighbor " +
                    "  WHERE TransitId = ? " +
                    "       AND Neighbor = ? " +
                    "";

            PreparedStatement statement = getConnection().prepareStatement(sql);
            statement.setLong(1, transitId1);
            statement.setInt(2, transitId2);

            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                neighbors.add(resultSet.getLong(1));
            }
            statement.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return neighbors;
    }

    /**
     * INTERSECT keeps each line id (MapValue) that appears for both transits, and keeps it once:
     * for example, lines {4, 7, 9} and {7, 9, 12} give {7, 9}.
     */
    public ArrayList<Long> getCommonLines(Integer transitId1, Integer transitId2) {
        ArrayList<Long> lines = new ArrayList<>();
        try {
            String sql = "" +
                    "   SELECT MapValue AS Linettccid " +
                    " FROM TransitLine " +
                    " WHERE TransitId = ? " +
                    " INTERSECT " +
                    " SELECT MapValue " +
                    " FROM TransitLine " +
                    " WHERE TransitId = ? " +
                    "";

            PreparedStatement statement = getConnection().prepareStatement(sql);
            statement.setInt(1, transitId1);
            statement.setInt(2, transitId2);

            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                lines.add(resultSet.getLong(1));
            }
            statement.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return lines;
    }

    /**
     * Returns one NodeLink per StationLine row on either line whose station lies in the transit,
     * with that station's row on its line stored as sequence. A station on both lines appears once
     * for each line.
     */
    public ArrayList<NodeLink> getNodeLinks(Integer transitId, Long fromLine, Long toLine) {
        ArrayList<NodeLink> nodes = new ArrayList<>();
        try {
            String sql = "" +
                    "   SELECT sl.StationId, sl.Linettccid, sl.StationRow " +
                    " FROM StationLine sl " +
                    "      INNER JOIN TransitStation ts on ts.Station = sl.StationId " +
                    "  WHERE ts.TransitId = ? " +
                    "       AND sl.Linettccid IN (?, ?) " +
                    "";

            PreparedStatement statement = getConnection().prepareStatement(sql);
            statement.setInt(1, transitId);
            statement.setLong(2, fromLine);
            statement.setLong(3, toLine);

            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                NodeLink nodeLink = new NodeLink();
                nodeLink.stationId = resultSet.getLong(1);
                nodeLink.lineId = resultSet.getLong(2);
                nodeLink.sequence = resultSet.getLong(3);
                nodes.add(nodeLink);
            }

            statement.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nodes;
    }

    /**
     * Returns up to four transit ids, ordered from nearest to farthest by ST_DISTANCE between the
     * point and each transit's geom in SRID 4326. Locale.ENGLISH keeps '.' as the decimal
     * separator and %f writes six decimals, so lat 29.6, lng 52.5 becomes POINT(52.500000
     * 29.600000).
     */
    public ArrayList<Integer> getNearestTransits(Double lat, Double lng) {
        ArrayList<Integer> transits = new ArrayList<>();

        try {
            // The WKT point takes longitude first.
            String sql = String.format(Locale.ENGLISH, "" +
                            "  SELECT TOP 4 Id " +
                            " FROM Transit " +
                            " ORDER BY ST_DISTANCE(st_geomfromtext('POINT(%f %f)' , 4326), geom) " +
                            "",
                    lng, lat);

            PreparedStatement statement = getConnection().prepareStatement(sql);

            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()) {
                transits.add(resultSet.getInt(1));
            }
            statement.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return transits;
    }

    /**
     * Returns the stored transit-to-transit paths, each as a full list of transit ids from t1 to
     * t2. Equal ids short-circuit to the single path [t1] without touching the database; a null t1
     * throws NullPointerException to the caller because the check is outside the try.
     */
    public ArrayList<ArrayList<Integer>> findPath(Integer t1, Integer t2) {
        ArrayList<ArrayList<Integer>> results = new ArrayList<>();

        if (t1.equals(t2)) {
            ArrayList<Integer> path = new ArrayList<>();
            path.add(t1);
            results.add(path);
        } else {
            PreparedStatement statement = null;
            try {
                String sql = " SELECT ANS " +
                        " FROM AStar " +
                        " WHERE t1 = ? AND t2 = ?";

                statement = getConnection().prepareStatement(sql);
                statement.setInt(1, t1);
                statement.setInt(2, t2);
                ResultSet resultSet = statement.executeQuery();

                // Each AStar row holds only the intermediate transits as CSV, and t1 and t2 are
                // added around them. So ANS "5,9" with t1 3 and t2 7 gives [3, 5, 9, 7], and an
                // empty ANS gives [3, 7]; no rows give an empty result.
                while (resultSet.next()) {
                    String ans = resultSet.getString(1);
                    ArrayList<Integer> path = new ArrayList<>(Arrays.asList(parseIntegers(ans)));
                    path.add(0, t1);
                    path.add(t2);
                    results.add(path);
                }

                statement.close();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (statement != null) statement.close();
                } catch (SQLException ignored) {
                }
            }
        }

        return results;
    }

    /**
     * Splits on commas and parses each token; null or "" gives an empty array. split drops
     * trailing empty tokens, so "1,2," gives {1, 2}, but an inner empty or spaced token such as
     * "1,,2" or "1, 2" throws NumberFormatException to the caller.
     */
    public Long[] parseLongs(String csv) {
        Long[] array = new Long[0];
        if (!Strings.isNullOrEmpty(csv)) {
            String[] split = csv.split(",");
            array = new Long[split.length];
            int i = 0;
            for (String s : split) {
                array[i++] = Long.parseLong(s);
            }
        }
        return array;
    }

    /**
     * Follows the same rules as parseLongs, within int range: a token beyond Integer.MAX_VALUE
     * throws NumberFormatException.
     */
    public Integer[] parseIntegers(String csv) {
        Integer[] array = new Integer[0];
        if (!Strings.isNullOrEmpty(csv)) {
            String[] split = csv.split(",");
            array = new Integer[split.length];
            int i = 0;
            for (String s : split) {
                array[i++] = Integer.parseInt(s);
            }
        }
        return array;
    }

    /**
     * Groups the comma-separated values two by two in their given order; null or "" gives an empty
     * array. An odd count makes the second read run past the end and throw
     * ArrayIndexOutOfBoundsException.
     */
    public Double[][] parseCoordinates(String csv) {
        ArrayList<Double[]> array = new ArrayList<>();
        if (!Strings.isNullOrEmpty(csv)) {
            String[] split = csv.split(",");
            // Values come in consecutive pairs.
            for (int i = 0; i < split.length; ) {
                array.add(new Double[]{Double.parseDouble(split[i++]), Double.parseDouble(split[i++])});
            }
        }
        return array.toArray(new Double[0][]);
    }
}
