/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.styles;

import org.zenvevex7.graphics.Bitmap;

/**
 * Collects marker style values; each buildStyle returns a separate snapshot.
 */
public class MarkerStyleBuilder extends StyleBuilder {
    private Bitmap bitmap;
    private float size = 20;
    private boolean hideIfOverlapped = true;
    private int placementPriority;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public void setHideIfOverlapped(boolean hideIfOverlapped) {
        this.hideIfOverlapped = hideIfOverlapped;
    }

    public void setPlacementPriority(int placementPriority) {
        this.placementPriority = placementPriority;
    }

    public MarkerStyle buildStyle() {
        return new MarkerStyle(color, bitmap, size, hideIfOverlapped, placementPriority);
    }
}
