/*
 * Stores field definitions for map layers in the METADATA_DIC table through a database connection
 * that ApiFactory opens once per instance. Inserting a definition also seeds that field's default
 * value into the METADATA table for every point already in the definition's layer. Updating or
 * deleting a definition changes only the METADATA_DIC row. MetadataItem holds one definition and
 * can be built from a JSON object.
 */
package org.zenvevex.neshan.zurich.database;

import android.content.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.json.JSONObject;

import org.zenvevex.neshan.tools.api.ApiFactory;

public class MetadataDictionary implements Repository {

    /**
     * Opened once in the constructor and shared by every statement this class prepares.
     */
    private final Connection connection;
    private Context context;

    public MetadataDictionary(Context context) throws SQLException {
        connection = ApiFactory.openDatabase(context);
        this.context = context;
    }

    /**
     * Removes only the dictionary row; values that points already hold for this field in METADATA
     * are left as they are.
     */
    public void deleteMetadata(int id) throws SQLException {
        PreparedStatement deleteMetaData;
        deleteMetaData = connection.prepareStatement("DELETE FROM METADATA_DIC WHERE id=?");
        deleteMetaData.setInt(1, id);
        deleteMetaData.execute();
        deleteMetaData.close();
    }

    /**
     * The dictionary row is written first, then existing points in the item's layer receive the
     * default value; points added to the layer afterwards are not covered by this call.
     */
    public void insertMetadata(MetadataItem item) throws SQLException {
        PreparedStatement insertMetaData = connection.prepareStatement("insert INTO METADATA_DIC (ID,LAYER_ID,FIELDVIEWNAME,FIELDNAME,TYPE,DATA,IS_SHOWED,IS_SEARCH) VALUES (?,?,?,?,?,?,?,?)");
        insertMetaData.setInt(1, item.getId());
        insertMetaData.setInt(2, item.getLayerId());
        insertMetaData.setString(3, item.getFieldViewName());
        insertMetaData.setString(4, item.getFieldName());
        insertMetaData.setString(5, item.getType());
        insertMetaData.setString(6, item.getData());
        insertMetaData.setBoolean(7, item.isShow());
        insertMetaData.setBoolean(8, item.isSearch());
        insertMetaData.execute();
        insertMetaData.close();
        insertPointMetadata(item);
    }

    public void updateMetadata(MetadataItem item) throws SQLException {

        // The numbered placeholders let the id bind as parameter 1 even though it appears last, in
        // the WHERE clause, so setInt(1, ...) below targets the row id.
        PreparedStatement updateMetaData = connection.prepareStatement("UPDATE METADATA_DIC SET LAYER_ID=?2,FIELDVIEWNAME=?3,FIELDNAME=?4,TYPE=?5,DATA=?6,IS_SHOWED=?7,IS_SEARCH=?8 WHERE id=?1");
        updateMetaData.setInt(1, item.getId());
        updateMetaData.setInt(2, item.getLayerId());
        updateMetaData.setString(3, item.getFieldViewName());
        updateMetaData.setString(4, item.getFieldName());
        updateMetaData.setString(5, item.getType());
        updateMetaData.setString(6, item.getData());
        updateMetaData.setBoolean(7, item.isShow());
        updateMetaData.setBoolean(8, item.isSearch());
        updateMetaData.execute();
        // Unlike insertMetadata, no point values are touched here, so a changed default value does
        // not reach points that already have one.
        updateMetaData.close();
    }

    /**
     * One METADATA row is created per point in the item's layer, all holding the default value;
     * for example, a layer with 4 points gets 4 rows for this dictionary id. A null or empty
     * default writes nothing.
     */
    private void insertPointMetadata(MetadataItem item) throws SQLException {
        if (item.getDefaultValue() == null || item.getDefaultValue().length() == 0)
            return;
        PreparedStatement insertPointValues = connection
                .prepareStatement("INSERT INTO METADATA (POINT_ID,DIC_ID,VALUE) SELECT ID,?1,?2 FROM POINTS WHERE LAYER_ID=?3");
        insertPointValues.setInt(1, item.getId());
        insertPointValues.setString(2, item.getDefaultValue());
        insertPointValues.setInt(3, item.getLayerId());
        insertPointValues.execute();
        insertPointValues.close();
    }

    /**
     * Plain holder for one field definition; the two flags map to IS_SHOWED and IS_SEARCH.
     */
    public static class MetadataItem {

        private int id, layerId;
        private String fieldName, fieldViewName, type, data;
        private boolean search, show;
        private String defaultValue;

        /**
         * A missing key or a wrong type makes the JSON getter throw; the exception is printed and
         * the partly filled item is still returned. Fields set before the failure keep their
         * values, and the rest stay at 0, null or false. For example, a missing "default" key
         * leaves defaultValue null, so insertMetadata seeds no point values.
         */
        public static MetadataItem fromJson(JSONObject json) {
            MetadataItem item = new MetadataItem();
            try {

                item.setId(json.getInt("id"));
                item.setLayerId(json.getInt("layer_id"));
                item.setFieldName(json.getString("fieldname"));
                item.setFieldViewName(json.getString("view_fieldname"));
                item.setType(json.getString("type"));
                item.setData(json.getString("data"));
                // The flags arrive as integers and only 1 counts as true; 0 or 2 both give false.
                item.setSearch(json.getInt("is_search") == 1);
                item.setShow(json.getInt("is_showed") == 1);
                item.setDefaultValue(json.getString("default"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return item;
        }

        @Override
        public String toString() {
            return "Metadata{" +
                    "defaultValue='" + defaultValue + '\'' +
                    ", show=" + show +
                    ", search=" + search +
                    ", data='" + data + '\'' +
                    ", type='" + type + '\'' +
                    ", fieldViewName='" + fieldViewName + '\'' +
                    ", fieldName='" + fieldName + '\'' +
                    ", lid=" + layerId +
                    ", id=" + id +
                    '}';
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getLayerId() {
            return layerId;
        }

        public void setLayerId(int layerId) {
            this.layerId = layerId;
        }

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldViewName() {
            return fieldViewName;
        }

        public void setFieldViewName(String fieldViewName) {
            this.fieldViewName = fieldViewName;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public boolean isSearch() {
            return search;
        }

        public void setSearch(boolean search) {
            this.search = search;
        }

        public boolean isShow() {
            return show;
        }

        public void setShow(boolean show) {
            this.show = show;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
        }

    }
}
