/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.geometry;

import org.zenvevex7.core.MapBounds;
import org.zenvevex7.core.MapPos;

/**
 * A single position, the geometry of markers and points.
 */
public class PointGeometry extends Geometry {
    private final MapPos pos;

    public PointGeometry(MapPos pos) {
        this.pos = pos;
    }

    @Override
    public MapBounds getBounds() {
        return new MapBounds(pos, pos);
    }

    @Override
    public MapPos getCenterPos() {
        return pos;
    }
}
