/*
 * Maintains LAYERS_CATEGORIES, the rows linking a layer id to a category id with a display order
 * and an optional start and end date. LayerCategory holds one such row as parsed from server JSON
 * and is what insertLayerCategory writes. Both write methods close their statement in a finally
 * block, so it is released even when execution fails.
 */
package org.zenvevex.neshan.zurich.database;

import android.content.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.json.JSONObject;
import org.zenvevex.neshan.tools.api.ApiFactory;

public class LayerCategoryDao implements Repository {

    private final Connection connection;
    private Context context;

    public LayerCategoryDao(Context context) throws java.sql.SQLException {
        connection = ApiFactory.openDatabase(context);
        this.context = context;
    }

    public void deleteLayerCategory(int layerId, int categoryId) throws SQLException {
        // Removes only the link for this exact layer and category pair; other links of either id
        // remain.
        String query = "DELETE FROM LAYERS_CATEGORIES WHERE LAYER_ID=? and CATEGORY_ID=?";
        PreparedStatement preparedStatement = connection.prepareStatement(query);
        preparedStatement.setInt(1, layerId);
        preparedStatement.setInt(2, categoryId);
        try {
            preparedStatement.execute();
        } finally {
            preparedStatement.close();
        }
    }

    // Dates whose value is the text "null" are left out of the statement.
    public void insertLayerCategory(LayerCategory category) throws SQLException {
        String query = "insert INTO LAYERS_CATEGORIES (LAYER_ID,CATEGORY_ID,`ORDER`";
        // Both dates must be non-null here, since equals is called on them; fromJson's "null" text
        // default ensures this when parsing gets that far.
        if (!category.getStartDate().equals("null"))
            query += ",START_DATE";
        if (!category.getEndDate().equals("null"))
            query += ",END_DATE";
        // The placeholder list is built with the same checks in the same order as the columns, so
        // the counts match. For a start date with an end date of "null", the values clause is
        // (?,?,?,?).
        query += ") VALUES (?,?,?";
        if (!category.getStartDate().equals("null"))
            query += ",?";
        if (!category.getEndDate().equals("null"))
            query += ",?";
        query += ")";
        PreparedStatement preparedStatement = connection.prepareStatement(query);
        preparedStatement.setInt(1, category.getLayerId());
        preparedStatement.setInt(2, category.getCategoryId());
        preparedStatement.setInt(3, category.getOrder());
        // Optional dates bind from index 4 on: the end date takes index 5 after a start date, or
        // index 4 when there is none.
        int index = 4;
        if (!category.getStartDate().equals("null"))
            preparedStatement.setString(index++, category.getStartDate());
        if (!category.getEndDate().equals("null"))
            preparedStatement.setString(index, category.getEndDate());
        try {
            preparedStatement.execute();
        } finally {
            preparedStatement.close();
        }
    }

    /**
     * One layer-to-category link as read from the server.
     */
    public static class LayerCategory {
        private int layerId;
        private int categoryId;
        private int order;
        private String startDate;
        private String endDate;

        /**
         * Fields are filled in order. At the first missing id or order the rest keep their defaults
         * (0 or null), and the partial object is still returned.
         */
        public static LayerCategory fromJson(JSONObject json) {
            LayerCategory layerCategory = new LayerCategory();
            try {
                layerCategory.setLayerId(json.getInt("layer_id"));
                layerCategory.setCategoryId(json.getInt("category_id"));
                layerCategory.setOrder(json.getInt("order"));
                // A JSON null or missing date comes back as the text "null", which
                // insertLayerCategory treats as absent.
                layerCategory.setStartDate(json.optString("start_date", "null"));
                layerCategory.setEndDate(json.optString("end_date", "null"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return layerCategory;
        }

        @Override
        public String toString() {
            // The label reads "Category" although the object holds a link row.
            return "Category{" +
                    "layerId=" + layerId +
                    ", categoryId=" + categoryId +
                    ", order=" + order +
                    ", startDate='" + startDate + '\'' +
                    ", endDate='" + endDate + '\'' +
                    '}';
        }

        public int getLayerId() {
            return layerId;
        }

        public void setLayerId(int layerId) {
            this.layerId = layerId;
        }

        public int getCategoryId() {
            return categoryId;
        }

        public void setCategoryId(int categoryId) {
            this.categoryId = categoryId;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public String getStartDate() {
            return startDate;
        }

        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

        public String getEndDate() {
            return endDate;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }
    }
}
