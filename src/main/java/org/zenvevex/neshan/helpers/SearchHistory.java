/*
 * Keeps recent search results as JSON in the "SearchCache" preferences, keyed by the save time in
 * milliseconds. The key order therefore gives recency. A single instance holds the first Context
 * it was given. saveSearch replaces an earlier entry with the same id. getHistory checks each
 * entry against the local database, drops stale ones, sorts newest first and trims stored entries
 * past 20.
 */
package org.zenvevex.neshan.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.json.JSONException;
import org.zenvevex.neshan.routing.directions.PointCache;
import org.zenvevex.neshan.tools.api.ApiFactory;

public class SearchHistory {

    private final Context context;
    private static SearchHistory instance;

    private SearchHistory(Context c) {
        context = c;
    }

    public static SearchHistory getInstance(Context c) {
        if (instance == null)
            instance = new SearchHistory(c);
        return instance;
    }

    /**
     * Only the first stored entry with the same id is removed, then a fresh entry is written under
     * the current time, which moves a repeated search to the top. Entries that fail to parse are
     * skipped.
     */
    public void saveSearch(PointCache point) throws JSONException {

        for (final Map.Entry<String, ?> entry : context.getSharedPreferences("SearchCache", Context.MODE_PRIVATE).getAll().entrySet()) {
            try {
                PointCache stored = new PointCache().parseJson(entry.getValue().toString());
                if (stored.getId() != point.getId())
                    continue;
                removeSearch(Long.parseLong(entry.getKey()));
                break;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("SearchCache", Context.MODE_PRIVATE).edit();
        editor.putString(String.valueOf(Calendar.getInstance().getTimeInMillis()), point.toJson());
        editor.apply();
    }

    public void clearHistory() {
        context.getSharedPreferences("SearchCache", Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * If the database can't be opened, the list comes back empty and nothing is removed.
     */
    public ArrayList<PointCache> getHistory() {

        final ArrayList<PointCache> searches = new ArrayList<>();
        Map<String, ?> keys = context.getSharedPreferences("SearchCache", Context.MODE_PRIVATE).getAll();
        try {
            Connection connection = ApiFactory.openDatabase(context);
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                try {
                    PointCache point = new PointCache().parseJson(entry.getValue().toString());
                    // The key doubles as the storage id used for sorting and removal.
                    point.setStorageId(Long.parseLong(entry.getKey()));
                    // drop saved entries whose road or point no longer exists in the database
                    if (point.getId() >= 0 && (!point.isRoad() || !hasRoad(point.getId(), connection)) && (point.isRoad() || !hasPoint(point.getId(), connection))) {
                        removeSearch(point.getStorageId());
                        continue;
                    }

                    searches.add(point);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            connection.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Collections.sort(searches, new Comparator<PointCache>() {
            @Override
            public int compare(PointCache lhs, PointCache rhs) {
                return compareByStorageId(lhs, rhs);
            }

            public int compareByStorageId(PointCache lhs, PointCache rhs) {
                // The order is descending, newest first. Equal keys never compare as 0, which
                // can't happen between distinct preference keys.
                return lhs.getStorageId() > rhs.getStorageId() ? -1 : 1;
            }
        });

        // Entries from index 20 onward are deleted from storage. The list returned by this call
        // still contains them; later calls won't.
        for (int i = 20; i < searches.size(); i++) {
            removeSearch(searches.get(i).getStorageId());
        }

        return searches;
    }

    /**
     * The statement and result set are left open; only the caller's connection is closed.
     */
    private boolean hasPoint(int pointId, Connection connection) throws SQLException {
        PreparedStatement statement = connection.prepareStatement("SELECT id FROM points WHERE id=?");
        statement.setInt(1, pointId);
        ResultSet resultSet = statement.executeQuery();
        return resultSet.next();
    }

    private boolean hasRoad(int roadId, Connection connection) throws SQLException {
        PreparedStatement statement = connection.prepareStatement("SELECT id FROM roads WHERE id=?");
        statement.setInt(1, roadId);
        ResultSet resultSet = statement.executeQuery();
        return resultSet.next();
    }

    private void removeSearch(long key) {
        SharedPreferences.Editor editor = context.getSharedPreferences("SearchCache", Context.MODE_PRIVATE).edit();
        editor.remove(String.valueOf(key));
        editor.apply();
    }
}
