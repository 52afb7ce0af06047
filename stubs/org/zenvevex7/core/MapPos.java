/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.core;

/**
 * A position in map units (metres of the projection) or, before projection, in degrees.
 */
public class MapPos {
    private final double x;
    private final double y;

    public MapPos(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /**
     * Euclidean distance in the units of the two positions.
     */
    public double distanceFromPoint(MapPos pos) {
        double dx = pos.getX() - x;
        double dy = pos.getY() - y;
        return Math.sqrt(dx * dx + dy * dy);
    }
}
