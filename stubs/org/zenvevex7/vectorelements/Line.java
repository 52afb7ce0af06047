/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.vectorelements;

import org.zenvevex7.geometry.Geometry;
import org.zenvevex7.geometry.LineGeometry;
import org.zenvevex7.styles.LineStyle;
import org.zenvevex7.wrappedcommons.MapPosVector;

/**
 * A polyline.
 */
public class Line extends VectorElement {
    private final LineGeometry geometry;

    public Line(LineGeometry geometry, LineStyle style) {
        this.geometry = geometry;
    }

    public Line(MapPosVector poses, LineStyle style) {
        this(new LineGeometry(poses), style);
    }

    @Override
    public Geometry getGeometry() {
        return geometry;
    }

    /**
     * The vertices in the order they were given.
     */
    public MapPosVector getPoses() {
        return geometry.getPoses();
    }
}
