/*
 * Inserts, updates and deletes rows of the LAYERS table over a JDBC connection opened in the
 * constructor. Layer2 holds one layer parsed from server JSON. Its thirteen fields map one-to-one
 * onto the thirteen columns that insertLayer and updateLayer bind, and both methods use the same
 * index for each field. Neither statement's close is reached if execute throws.
 */
package org.zenvevex.neshan.zurich.database;

import android.content.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.json.JSONObject;
import org.zenvevex.neshan.tools.api.ApiFactory;

public class LayerDao implements Repository {

    private final Connection connection;
    private Context context;

    public LayerDao(Context context) throws java.sql.SQLException {
        connection = ApiFactory.openDatabase(context);
        this.context = context;
    }

    public void deleteLayer(int id) throws SQLException {
        // A missing id deletes nothing.
        String query = "DELETE FROM LAYERS WHERE id=?";
        PreparedStatement preparedStatement = connection.prepareStatement(query);
        preparedStatement.setInt(1, id);
        preparedStatement.execute();
        preparedStatement.close();
    }

    public void insertLayer(Layer2 layer) throws SQLException {
        // `TABLE` and `TYPE` are quoted because they are SQL keywords. The icon URL goes into the
        // ICON column, and each placeholder index equals its column's position.
        String query = "INSERT INTO LAYERS (ID, NAME, `TABLE`, `TYPE`, ICON, ISGAMIFICATION, TITLE, SIMILAR, ALTER_NAME, ZOOM_LEVEL_ICON_VISIBILITY, ZOOM_LEVEL_TEXT_VISIBILITY, FLAG, BOOST) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
        PreparedStatement preparedStatement = connection.prepareStatement(query);
        preparedStatement.setInt(1, layer.getId());
        preparedStatement.setString(2, layer.getName());
        preparedStatement.setString(3, layer.getTable());
        preparedStatement.setString(4, layer.getType());
        preparedStatement.setString(5, layer.getIconUrl());
        preparedStatement.setInt(6, layer.getGamification());
        preparedStatement.setString(7, layer.getTitle());
        preparedStatement.setString(8, layer.getSimilar());
        preparedStatement.setString(9, layer.getAlterName());
        preparedStatement.setInt(10, layer.getZoomLevelIconVisibility());
        preparedStatement.setInt(11, layer.getZoomLevelTextVisibility());
        preparedStatement.setInt(12, layer.getFlag());
        preparedStatement.setFloat(13, layer.getBoost());
        preparedStatement.execute();
        preparedStatement.close();
    }

    public void updateLayer(Layer2 layer) throws SQLException {
        // The numbered placeholders put id at ?1, so the binding sequence below is identical to
        // insertLayer's. An id with no row updates nothing, and no insert follows.
        String query = "UPDATE LAYERS SET NAME=?2, `TABLE`=?3, `TYPE`=?4, ICON=?5, ISGAMIFICATION=?6, TITLE=?7, SIMILAR=?8, ALTER_NAME=?9, ZOOM_LEVEL_ICON_VISIBILITY=?10, ZOOM_LEVEL_TEXT_VISIBILITY=?11, FLAG=?12,  BOOST=?13  WHERE id=?1";
        PreparedStatement preparedStatement = connection.prepareStatement(query);
        preparedStatement.setInt(1, layer.getId());
        preparedStatement.setString(2, layer.getName());
        preparedStatement.setString(3, layer.getTable());
        preparedStatement.setString(4, layer.getType());
        preparedStatement.setString(5, layer.getIconUrl());
        preparedStatement.setInt(6, layer.getGamification());
        preparedStatement.setString(7, layer.getTitle());
        preparedStatement.setString(8, layer.getSimilar());
        preparedStatement.setString(9, layer.getAlterName());
        preparedStatement.setInt(10, layer.getZoomLevelIconVisibility());
        preparedStatement.setInt(11, layer.getZoomLevelTextVisibility());
        preparedStatement.setInt(12, layer.getFlag());
        preparedStatement.setFloat(13, layer.getBoost());
        preparedStatement.execute();
        preparedStatement.close();
    }

    /**
     * A layer record whose fields are filled by fromJson and written by LayerDao; some JSON keys
     * differ from the field names ("altername", "is_gamification", "layer_icon").
     */
    public static class Layer2 {
        private int id;
        private String name;
        private String table;
        private String type;
        /**
         * Read from "layer_icon" and stored in the ICON column.
         */
        private String iconUrl;
        /**
         * Read from "is_gamification" and stored in ISGAMIFICATION.
         */
        private int gamification;
        private String title;
        private String similar;
        private String alterName;
        private int zoomLevelIconVisibility;
        private int zoomLevelTextVisibility;
        private int flag;
        /**
         * Held as float, so values parsed from JSON doubles lose precision beyond about seven
         * significant digits.
         */
        private float boost;

        /**
         * Fields are set in the order below. The first missing or mistyped key stops parsing: the
         * later fields keep 0 or null, and the partial layer is still returned. For example,
         * without "similar", the id, name, title, type and table are set, and the fields from
         * similar to boost stay at their defaults.
         */
        public static Layer2 fromJson(JSONObject json) {
            Layer2 layer = new Layer2();
            try {
                layer.setId(json.getInt("id"));
                layer.setName(json.getString("name"));
                layer.setTitle(json.getString("title"));
                layer.setType(json.getString("type"));
                layer.setTable(json.getString("table"));
                layer.setSimilar(json.getString("similar"));
                layer.setAlterName(json.getString("altername"));
                layer.setGamification(json.getInt("is_gamification"));
                layer.setIconUrl(json.getString("layer_icon"));
                layer.setZoomLevelIconVisibility(json.getInt("zoom_level_icon_visibility"));
                layer.setZoomLevelTextVisibility(json.getInt("zoom_level_text_visibility"));
                layer.setFlag(json.getInt("flag"));
                // JSON numbers come back as double and are narrowed to float here, matching
                // setFloat in the DAO.
                layer.setBoost((float) json.getDouble("boost"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return layer;
        }

        @Override
        public String toString() {
            // The label prints iconUrl as "iconURL".
            return "Layer{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    ", table='" + table + '\'' +
                    ", type='" + type + '\'' +
                    ", iconURL='" + iconUrl + '\'' +
                    ", gamification=" + gamification +
                    ", title='" + title + '\'' +
                    ", similar='" + similar + '\'' +
                    ", alterName='" + alterName + '\'' +
                    ", zoomLevelIconVisibility=" + zoomLevelIconVisibility +
                    ", zoomLevelTextVisibility=" + zoomLevelTextVisibility +
                    ", flag=" + flag +
                    ", boost=" + boost +
                    '}';
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getTable() {
            return table;
        }

        public void setTable(String table) {
            this.table = table;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        public int getGamification() {
            return gamification;
        }

        public void setGamification(int gamification) {
            this.gamification = gamification;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSimilar() {
            return similar;
        }

        public void setSimilar(String similar) {
            this.similar = similar;
        }

        public String getAlterName() {
            return alterName;
        }

        public void setAlterName(String alterName) {
            this.alterName = alterName;
        }

        public int getZoomLevelIconVisibility() {
            return zoomLevelIconVisibility;
        }

        public void setZoomLevelIconVisibility(int zoomLevelIconVisibility) {
            this.zoomLevelIconVisibility = zoomLevelIconVisibility;
        }

        public int getZoomLevelTextVisibility() {
            return zoomLevelTextVisibility;
        }

        public void setZoomLevelTextVisibility(int zoomLevelTextVisibility) {
            this.zoomLevelTextVisibility = zoomLevelTextVisibility;
        }

        public int getFlag() {
            return flag;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public float getBoost() {
            return boost;
        }

        public void setBoost(float boost) {
            this.boost = boost;
        }
    }
}
