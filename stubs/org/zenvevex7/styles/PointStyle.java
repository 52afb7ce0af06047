/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.styles;

import org.zenvevex7.graphics.Bitmap;
import org.zenvevex7.graphics.Color;

/**
 * Style of a point.
 */
public class PointStyle extends Style {
    private final Bitmap bitmap;
    private final float size;

    PointStyle(Color color, Bitmap bitmap, float size) {
        super(color);
        this.bitmap = bitmap;
        this.size = size;
    }
}
