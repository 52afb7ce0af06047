/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.styles;

/**
 * Collects polygon style values; each buildStyle returns a separate snapshot.
 */
public class PolygonStyleBuilder extends StyleBuilder {
    private LineStyle lineStyle;

    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
    }

    public PolygonStyle buildStyle() {
        return new PolygonStyle(color, lineStyle);
    }
}
