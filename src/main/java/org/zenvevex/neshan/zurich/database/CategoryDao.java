/*
 * Writes rows of the CATEGORY table over a JDBC connection opened once in the constructor. Each
 * method prepares one statement, binds its parameters, executes it and closes it.
 */
package org.zenvevex.neshan.zurich.database;

import android.content.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.zenvevex.neshan.tools.api.ApiFactory;

public class CategoryDao implements Repository {

    private final Connection connection;
    private Context context;

    public CategoryDao(Context context) throws java.sql.SQLException {
        connection = ApiFactory.openDatabase(context);
        this.context = context;
    }

    public void deleteCategory(int id) throws SQLException {
        // An id with no row simply deletes nothing.
        String query = "DELETE FROM CATEGORY WHERE id=?";
        PreparedStatement preparedStatement = connection.prepareStatement(query);
        preparedStatement.setInt(1, id);
        preparedStatement.execute();
        preparedStatement.close();
    }

    public void updateCategory(int id, String name, int order, boolean isShow) throws SQLException {
        // The numbered placeholders ?1 to ?4 let id be bound first even though it appears last in
        // the WHERE clause; `order` is quoted because ORDER is an SQL keyword.
        String query = "UPDATE CATEGORY SET name=?2,`order`=?3,is_show=?4 WHERE id=?1";
        PreparedStatement preparedStatement = connection.prepareStatement(query);
        preparedStatement.setInt(1, id);
        preparedStatement.setString(2, name);
        preparedStatement.setInt(3, order);
        preparedStatement.setBoolean(4, isShow);
        preparedStatement.execute();
        preparedStatement.close();
    }

    public void insertCategory(int id, String name, int order, boolean isShow) throws SQLException {
        // Here the placeholders are positional, so the set calls must follow the column list
        // order.
        String query = "INSERT INTO CATEGORY (id,name,`order`,is_show) VALUES (?,?,?,?)";
        PreparedStatement preparedStatement = connection.prepareStatement(query);
        preparedStatement.setInt(1, id);
        preparedStatement.setString(2, name);
        preparedStatement.setInt(3, order);
        preparedStatement.setBoolean(4, isShow);
        preparedStatement.execute();
        preparedStatement.close();
    }
}
