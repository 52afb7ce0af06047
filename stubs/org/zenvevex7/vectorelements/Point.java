/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.vectorelements;

import org.zenvevex7.core.MapPos;
import org.zenvevex7.geometry.Geometry;
import org.zenvevex7.geometry.PointGeometry;
import org.zenvevex7.styles.PointStyle;

/**
 * A point at one position.
 */
public class Point extends VectorElement {
    private volatile MapPos pos;

    public Point(MapPos pos, PointStyle style) {
        this.pos = pos;
    }

    @Override
    public Geometry getGeometry() {
        return new PointGeometry(pos);
    }

    public void setPos(MapPos pos) {
        this.pos = pos;
    }

    public void setStyle(PointStyle style) {
    }
}
