/*
 * Keeps map points, their per-field values and player names in a database through JDBC, and keeps
 * a PointIndexer in step with the stored points. savePoint is the main write path: it opens a
 * transaction, looks up the point by server id, and hands off to updatePoint or insertPoint. Both
 * of those write the point row, record player names through a per-instance name cache, replace the
 * point's METADATA rows and re-index the point unless it is a trap. markImpacted and setValidated
 * change single columns of an existing row. refreshPoint rebuilds a save from a stored point and
 * sends it back through savePoint.
 */
package org.zenvevex.neshan.zurich.database;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.zurich.search.PointIndexer;
import org.zenvevex.neshan.zurich.session.UserProfile;
import org.zenvevex7.core.MapPos;

public class PointStore implements Repository {

    private final Connection connection;
    /**
     * Player id to name pairs already written to the players table by this instance, used to skip
     * REPLACE statements whose name has not changed.
     */
    private final Map<Integer, String> playerNames = new HashMap<>();
    private final Context context;
    /**
     * Set in the constructor; delete and save paths call it to keep the search index in step with
     * the database.
     */
    private PointIndexer pointIndexer = null;

    public PointStore(Context context) throws SQLException {
        this.context = context;
        connection = ApiFactory.openDatabase(context);
        try {
            pointIndexer = new PointIndexer(context, connection);
        } catch (IOException e) {
            e.printStackTrace();
            // Construction fails here rather than leaving pointIndexer null for later calls.
            throw new RuntimeException("runtime", e);
        }
    }


    /**
     * Updates the row whose server_id matches, otherwise inserts one, inside a single transaction.
     * Returns the local id, or 0 when a SQLiteException rolls the work back. A SQLException also
     * rolls the work back and is rethrown; any other exception still passes through the finally
     * block, so autocommit is back on before it propagates.
     */
    public synchronized int savePoint(MapPos position, int layerId, boolean impacted, int playerId, String playerName, int serverId, int version, int editorId, String editorName, int group, Map<Integer, String> data, boolean isTrap) throws SQLException {
        int id = 0;
        try {
            try (Statement st = connection.createStatement()) {
                // With autocommit off, the point row, its metadata deletions and inserts, and any
                // player names become visible together at the commit below.
                st.execute("SET AUTOCOMMIT OFF");
            }
            ResultSet rs;

            PreparedStatement selectId = connection
                    .prepareStatement("SELECT id FROM points WHERE server_id=?");
            selectId.setInt(1, serverId);
            rs = selectId.executeQuery();

            // Besides this instance's monitor, the write and commit also hold
            // NeshanApplication.lock, so they do not overlap other code that takes the same
            // application-wide lock.
            synchronized (NeshanApplication.lock) {
                // A row that already carries this server id is updated in place; otherwise a new
                // row is inserted. Only the first matching row is used.
                if (rs.next())
                    id = this.updatePoint(rs.getInt(1), position, layerId, impacted, playerId, playerName, serverId, version, editorId, editorName, group, data, isTrap);
                else
                    id = this.insertPoint(position, layerId, impacted, playerId, playerName, serverId, version, editorId, editorName, group, data, isTrap);
                try (Statement st = connection.createStatement()) {
                    st.execute("Commit");
                }
            }
            rs.close();
            selectId.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            try (Statement st = connection.createStatement()) {
                st.execute("ROLLBACK ");
            }
        } catch (SQLException e) {
            try (Statement st = connection.createStatement()) {
                st.execute("ROLLBACK ");
            } catch (SQLException rollbackError) {
                // A failed rollback is attached to the original error, so the caller still sees
                // the first failure.
                e.addSuppressed(rollbackError);
            }
            throw e;
        } finally {
            try {
                try (Statement st = connection.createStatement()) {
                    st.execute("SET AUTOCOMMIT ON");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return id;
    }

    /**
     * updatePoint resets is_validate to null, so a value set here lasts only until the point is
     * next saved successfully.
     */
    public void setValidated(int id, int validate) throws SQLException {
        PreparedStatement updateValidate = connection
                .prepareStatement("UPDATE points set is_validate=? WHERE id=?");
        updateValidate.setInt(1, validate);
        updateValidate.setInt(2, id);
        updateValidate.execute();
    }

    private int updatePoint(int id, MapPos position, int layerId, boolean impacted, int playerId, String playerName, int serverId, int version, int editorId, String editorName, int group, Map<Integer, String> data, boolean isTrap) throws SQLException {
        // The row changes only when its stored version is at most the given one and its stored
        // is_trap is at most isTrap. For example, stored version 5 with incoming 4 changes
        // nothing, and a non-trap save leaves a trap row alone. ?6 is both the new version and the
        // bound in the condition. Metadata below is replaced only when a row matched.
        PreparedStatement updateStatement = connection.prepareStatement("UPDATE points SET GEOMETRY=ST_GEOMFROMTEXT(?1,3857) " +
                ",server_id=?2,is_transparent=?3,player_id=?4, layer_id=?5,version=?6,editor_id=?7, `group`=?8, is_validate=null WHERE id=?9 and version<=?6 " +
                " and is_trap<=?10 ");
        // Locale.US keeps '.' as the decimal separator, giving for example "POINT(12.500000
        // 3.250000)". A comma separator would break the WKT text. The geometry is stored with SRID
        // 3857.
        updateStatement.setString(1, String.format(Locale.US, "POINT(%f %f)", position.getX(), position.getY()));
        // Zero means no id, so 0 is stored as SQL NULL; the same rule applies to playerId and
        // editorId.
        if (serverId == 0)
            updateStatement.setNull(2, Types.INTEGER);
        else
            updateStatement.setInt(2, serverId);
        updateStatement.setInt(3, impacted ? 1 : 0);
        if (playerId == 0)
            updateStatement.setNull(4, Types.INTEGER);
        else
            updateStatement.setInt(4, playerId);
        updateStatement.setInt(5, layerId);
        updateStatement.setInt(6, version);
        if (editorId == 0)
            updateStatement.setNull(7, Types.INTEGER);
        else
            updateStatement.setInt(7, editorId);
        updateStatement.setInt(8, group);

        updateStatement.setInt(9, id);
        updateStatement.setBoolean(10, isTrap);
        // Names are stored before the update runs, so they are recorded even when the version or
        // trap condition leaves the row unchanged.
        if (playerName != null)
            savePlayerName(playerId, playerName);
        if (editorName != null)
            savePlayerName(editorId, editorName);
        int updated = updateStatement.executeUpdate();
        updateStatement.close();
        // No row matched the version or trap condition; the point keeps its old metadata and index
        // entry, and the same id is returned as on success.
        if (updated == 0)
            return id;

        // Old values are deleted and then reinserted from data. The index entry is removed first
        // and is added back only for non-trap saves.
        deletePointMetadata(id);
        insertMetadata(id, data, isTrap);
        return id;
    }

    /**
     * Writes only for a non-zero id whose name differs from the cached one; for example,
     * savePlayerName(7, "A") called twice issues one REPLACE. The ?2,?1 order puts the id first
     * and the name second in the players column order.
     */
    private void savePlayerName(int id, String name) throws SQLException {
        if (id != 0 && (playerNames.get(id) == null || !playerNames.get(id).equals(name))) {
            PreparedStatement addPlayer = connection.prepareStatement("REPLACE into players values(?2,?1)");
            addPlayer.setString(1, name);
            addPlayer.setInt(2, id);
            addPlayer.execute();
            addPlayer.close();
            playerNames.put(id, name);
        }

    }

    private void deletePointMetadata(int id) throws SQLException {
        PreparedStatement deleteMetaData;
        deleteMetaData = connection.prepareStatement("DELETE FROM metadata WHERE point_id=?");
        deleteMetaData.setInt(1, id);
        deleteMetaData.execute();
        deleteMetaData.close();
        removeFromIndex(id);
    }

    /**
     * An IOException from the indexer is printed and swallowed, so the database change goes ahead
     * either way.
     */
    private void removeFromIndex(int id) {
        try {
            pointIndexer.removePoint(id);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private int insertPoint(MapPos position, int layerId, boolean impacted, int playerId, String playerName, int serverId, int version, int editorId, String editorName, int group, Map<Integer, String> data, boolean isTrap) throws SQLException {
        PreparedStatement addPoints = connection.prepareStatement("insert INTO points (GEOMETRY,server_id,is_transparent,player_id,layer_id,version,editor_id,`group`,`is_trap`) " +
                "VALUES (ST_GEOMFROMTEXT(?,3857),?,?,?,?,?,?,?,?)");
        addPoints.setString(1, String.format(Locale.US, "POINT(%f %f)", position.getX(), position.getY()));
        if (serverId == 0)
            addPoints.setNull(2, Types.INTEGER);
        else
            addPoints.setInt(2, serverId);
        addPoints.setInt(3, impacted ? 1 : 0);
        if (playerId == 0)
            addPoints.setNull(4, Types.INTEGER);
        else
            addPoints.setInt(4, playerId);
        addPoints.setInt(5, layerId);
        addPoints.setInt(6, version);
        if (editorId == 0)
            addPoints.setNull(7, Types.INTEGER);
        else
            addPoints.setInt(7, editorId);
        addPoints.setInt(8, group);
        addPoints.setBoolean(9, isTrap);
        if (playerName != null)
            savePlayerName(playerId, playerName);
        if (editorName != null)
            savePlayerName(editorId, editorName);

        addPoints.execute();
        addPoints.close();
        // With a positive server id the new row is found by that id; otherwise SCOPE_IDENTITY()
        // gives the identity value last generated on this connection.
        int id = serverId > 0 ? getPointIdByServerId(serverId) : lastInsertId();
        try {

            insertMetadata(id, data, isTrap);
        } catch (IllegalStateException e) {
            Log.e("TRACER", "error insertPoint: " + serverId);
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Each entry becomes one row keyed by dictionary id. A null value or the literal text "null"
     * is skipped, so {3:"null", 4:"x"} writes only dictionary id 4. Other per-entry failures are
     * printed and the loop goes on, while IllegalStateException is rethrown. Trap points are never
     * added to the index.
     */
    private void insertMetadata(int id, Map<Integer, String> data, boolean isTrap) throws SQLException {
        PreparedStatement insertMetaData = connection.prepareStatement("INSERT INTO metadata (point_id,dic_id,value) VALUES (?,?,?)");
        for (Map.Entry<Integer, String> entry : data.entrySet())
            try {
                insertMetaData.clearParameters();
                insertMetaData.setInt(1, id);
                insertMetaData.setInt(2, entry.getKey());
                if (entry.getValue() == null || entry.getValue().equals("null"))
                    continue;
                insertMetaData.setString(3, entry.getValue());
                insertMetaData.execute();
            } catch (Exception e) {
                if (e instanceof IllegalStateException)
                    throw e;
                e.printStackTrace();
            }
        insertMetaData.close();
        if (!isTrap)
            addToIndex(id);
    }

    private void addToIndex(int id) throws SQLException {
        try {
            pointIndexer.indexPoint(id);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first matching local id, or 0 when no point has this server id.
     */
    public int getPointIdByServerId(int serverId) throws SQLException {
        PreparedStatement getId = connection.prepareStatement("SELECT id from points WHERE server_id=?");
        getId.setInt(1, serverId);
        ResultSet rs = getId.executeQuery();
        if (rs.next()) {
            return rs.getInt(1);
        }
        return 0;
    }

    private synchronized int lastInsertId() throws SQLException {
        Statement lastId = connection.createStatement();
        ResultSet rs = lastId.executeQuery("CALL SCOPE_IDENTITY();");
        if (rs.next()) {
            return rs.getInt(1);
        }
        return 0;
    }

    public void deleteByServerId(int id) throws SQLException {
        int pointId = getPointIdByServerId(id);
        deletePoint(pointId);
    }

    /**
     * Returns false and leaves the row alone when it is transparent, was impacted less than an
     * hour ago, or belongs to the current player as player or editor (only when that player id is
     * not 0). Otherwise it sets impact_date to now and returns true. For example, an impact 1800
     * seconds ago yields false.
     */
    public boolean markImpacted(int id) {
        try {
            // Times are seconds since the epoch, and hourAgo is now minus 3600.
            long now = (System.currentTimeMillis() / 1000L);
            long hourAgo = now - (3600);
            PreparedStatement ps = connection.prepareStatement("SELECT count(1) from points WHERE id=?1 and(is_transparent=1 or  impact_date>?2 or (player_id=?3 or editor_id=?3 ) and 0!=?3)");
            ps.setInt(1, id);
            ps.setLong(2, hourAgo);
            ps.setInt(3, UserProfile.getInstance(context).getPlayerId());

            ResultSet rs = ps.executeQuery();
            if (rs.next() && rs.getInt(1) > 0) {
                rs.close();
                ps.close();
                return false;
            }
            rs.close();
            ps.close();
            ps = connection.prepareStatement("UPDATE points set impact_date=? WHERE id=?");
            ps.setLong(1, now);
            ps.setInt(2, id);
            ps.execute();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reuses the stored layer, player, player name and group, and the stored metadata when data is
     * null. The current user becomes the editor, and the save is marked impacted and non-trap. It
     * passes server id 0 and version 0, and a zero server id is stored as NULL, so savePoint takes
     * the insert path unless some row holds server_id 0.
     */
    public int refreshPoint(int id, MapPos position, Map<Integer, String> data) throws SQLException {
        ResultSet rs;
        PreparedStatement ps = connection.prepareStatement("SELECT layer_id,player_id,pl.name as player_name,p.`group` from points p left join players pl on(pl.id=p.player_id) WHERE p.id=?");
        ps.setInt(1, id);
        rs = ps.executeQuery();
        if (rs.next()) {
            if (data == null)
                data = loadMetadata(id);
            UserProfile account = UserProfile.getInstance(context);
            return savePoint(position, rs.getInt("layer_id"), true, rs.getInt("player_id"), rs.getString("player_name"), 0, 0, account.getPlayerId(), account.getFullName(), rs.getInt("group"), data, false);
        }
        // No point has this id, so nothing is saved.
        return 0;
    }

    /**
     * Builds a map from dictionary id to value; it is empty when the point has no rows, and a
     * repeated dic_id keeps the last value read.
     */
    public Map<Integer, String> loadMetadata(int id) throws SQLException {
        Map<Integer, String> result = new HashMap<>();
        PreparedStatement selectMetadata;
        selectMetadata = connection.prepareStatement("SELECT dic_id,value FROM metadata WHERE point_id=?");
        selectMetadata.setInt(1, id);
        ResultSet rs = selectMetadata.executeQuery();
        while (rs.next()) {
            result.put(rs.getInt(1), rs.getString(2));
        }
        return result;
    }

    /**
     * Removes the point row, then its index entry.
     */
    public void deletePoint(int id) throws SQLException {
        PreparedStatement ps = connection.prepareStatement("DELETE FROM points WHERE id=?");
        ps.setInt(1, id);
        ps.execute();
        ps.close();
        removeFromIndex(id);
    }

    /**
     * Uses a connection from ApiFactory.openDatabase rather than the field. Returns 0 both for a
     * missing row and for a NULL server_id, since JDBC getInt reads SQL NULL as 0.
     */
    public int getServerId(int id) throws SQLException {
        ResultSet rs;
        PreparedStatement statement = ApiFactory.openDatabase(context).prepareStatement("SELECT server_id FROM points WHERE id=?");
        statement.setInt(1, id);
        rs = statement.executeQuery();
        if (rs.next())
            return rs.getInt(1);
        return 0;
    }
}
