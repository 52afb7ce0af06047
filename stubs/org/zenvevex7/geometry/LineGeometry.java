/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.geometry;

import org.zenvevex7.core.MapBounds;
import org.zenvevex7.wrappedcommons.MapPosVector;

/**
 * A polyline through the given positions, in order.
 */
public class LineGeometry extends Geometry {
    private final MapPosVector poses;

    public LineGeometry(MapPosVector poses) {
        this.poses = copyOf(poses);
    }

    public MapPosVector getPoses() {
        return copyOf(poses);
    }

    @Override
    public MapBounds getBounds() {
        return boundsOf(poses);
    }
}
