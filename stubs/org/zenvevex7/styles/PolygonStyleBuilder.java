/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.styles;

/**
 * Takes polygon style values; each buildStyle returns a new style.
 */
public class PolygonStyleBuilder extends StyleBuilder {

    public void setLineStyle(LineStyle lineStyle) {
    }

    public PolygonStyle buildStyle() {
        return new PolygonStyle();
    }
}
