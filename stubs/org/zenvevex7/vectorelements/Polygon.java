/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.vectorelements;

import org.zenvevex7.geometry.Geometry;
import org.zenvevex7.geometry.PolygonGeometry;
import org.zenvevex7.styles.PolygonStyle;
import org.zenvevex7.wrappedcommons.MapPosVector;

/**
 * A filled polygon.
 */
public class Polygon extends VectorElement {
    private final PolygonGeometry geometry;

    public Polygon(PolygonGeometry geometry, PolygonStyle style) {
        this.geometry = geometry;
    }

    public Polygon(MapPosVector poses, PolygonStyle style) {
        this(new PolygonGeometry(poses), style);
    }

    @Override
    public Geometry getGeometry() {
        return geometry;
    }
}
