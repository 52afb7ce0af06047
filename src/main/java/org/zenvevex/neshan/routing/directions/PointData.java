/*
 * Reads one point from the current row of a JDBC ResultSet, taking coordinates, icon type, icon
 * color and title from the columns x, y, icontype, iconcolor and title; the caller must have moved
 * the cursor onto a row first. getName returns the title.
 */
package org.zenvevex.neshan.routing.directions;

import java.sql.ResultSet;
import java.sql.SQLException;

public class PointData {

    private String title;
    private String iconType;
    private String iconColor;

    private double x;
    private double y;

    public PointData(ResultSet rs) throws SQLException {

        // getDouble yields 0 for an SQL NULL, so a missing coordinate reads as 0 rather than
        // failing.
        setX(rs.getDouble("x"));
        setY(rs.getDouble("y"));

        setIconType(rs.getString("icontype"));
        setIconColor(rs.getString("iconcolor"));
        setTitle(rs.getString("title"));
    }

    public String getName() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIconType() {
        return iconType;
    }

    public void setIconType(String iconType) {
        this.iconType = iconType;
    }

    public String getIconColor() {
        return iconColor;
    }

    public void setIconColor(String iconColor) {
        this.iconColor = iconColor;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }
}
