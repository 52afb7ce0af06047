/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex.map.geometry;

import org.zenvevex7.core.MapPos;

/**
 * A map position made from coordinates or copied from another position.
 */
public class GeoPoint extends MapPos {

    public GeoPoint(double x, double y) {
        super(x, y);
    }

    public GeoPoint(MapPos pos) {
        super(pos.getX(), pos.getY());
    }
}
