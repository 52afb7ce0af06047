/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.styles;

/**
 * Makes style builders from CartoCSS text. Nothing renders, so the text is not parsed and each
 * call returns a builder with default values.
 */
public class CartoCSSParser {

    public static LineStyleBuilder createLineStyleBuilder(String cartoCSS) {
        return new LineStyleBuilder();
    }

    public static PointStyleBuilder createPointStyleBuilder(String cartoCSS) {
        return new PointStyleBuilder();
    }

    public static PolygonStyleBuilder createPolygonStyleBuilder(String cartoCSS) {
        return new PolygonStyleBuilder();
    }
}
