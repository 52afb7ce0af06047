/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.styles;

import org.zenvevex7.graphics.Bitmap;
import org.zenvevex7.graphics.Color;

/**
 * Style of a marker.
 */
public class MarkerStyle extends Style {
    private final Bitmap bitmap;
    private final float size;
    private final boolean hideIfOverlapped;
    private final int placementPriority;

    MarkerStyle(Color color, Bitmap bitmap, float size, boolean hideIfOverlapped, int placementPriority) {
        super(color);
        this.bitmap = bitmap;
        this.size = size;
        this.hideIfOverlapped = hideIfOverlapped;
        this.placementPriority = placementPriority;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
