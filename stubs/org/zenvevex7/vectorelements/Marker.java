/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.vectorelements;

import org.zenvevex7.core.MapPos;
import org.zenvevex7.geometry.Geometry;
import org.zenvevex7.geometry.PointGeometry;
import org.zenvevex7.styles.MarkerStyle;

/**
 * A bitmap marker at one position.
 */
public class Marker extends VectorElement {
    private volatile MapPos pos;
    private volatile MarkerStyle style;

    public Marker(MapPos pos, MarkerStyle style) {
        this.pos = pos;
        this.style = style;
    }

    @Override
    public Geometry getGeometry() {
        return new PointGeometry(pos);
    }

    public void setPos(MapPos pos) {
        this.pos = pos;
    }

    public MarkerStyle getStyle() {
        return style;
    }

    public void setStyle(MarkerStyle style) {
        this.style = style;
    }
}
