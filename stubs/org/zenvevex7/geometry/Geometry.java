/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.geometry;

import org.zenvevex7.core.MapBounds;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.wrappedcommons.MapPosVector;

/**
 * The shape of a vector element in map units.
 */
public abstract class Geometry {

    /**
     * The bounding box of all vertices.
     */
    public abstract MapBounds getBounds();

    /**
     * The centre of the bounding box.
     */
    public MapPos getCenterPos() {
        MapBounds bounds = getBounds();
        return new MapPos((bounds.getMin().getX() + bounds.getMax().getX()) / 2,
                (bounds.getMin().getY() + bounds.getMax().getY()) / 2);
    }

    /**
     * A copy of the positions, so later changes to the caller's vector don't move the shape.
     */
    static MapPosVector copyOf(MapPosVector poses) {
        MapPosVector copy = new MapPosVector();
        for (int i = 0; i < poses.size(); i++)
            copy.add(poses.get(i));
        return copy;
    }

    /**
     * The bounding box of the positions; for none it is min = +inf, max = -inf.
     */
    static MapBounds boundsOf(MapPosVector poses) {
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < poses.size(); i++) {
            MapPos pos = poses.get(i);
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
        }
        return new MapBounds(new MapPos(minX, minY), new MapPos(maxX, maxY));
    }
}
