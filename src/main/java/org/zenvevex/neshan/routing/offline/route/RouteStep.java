package org.zenvevex.neshan.routing.offline.route;

import java.util.List;

/**
 * One step of an offline route as the server sends it in the "data" string: a label, an index
 * into R.array.instruction_direction_icon_new, and the line and station points in EPSG:3857 as
 * [x, y].
 */
class RouteStep {
    private String label;
    private int iconIndex;
    private List<Double[]> points;
    private List<Double[]> stations;

    public String getLabel() {
        return label;
    }

    public int getIconIndex() {
        return iconIndex;
    }

    public List<Double[]> getPoints() {
        return points;
    }

    public List<Double[]> getStations() {
        return stations;
    }
}
