/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.styles;

import org.zenvevex7.graphics.Bitmap;

/**
 * Takes marker style values; each buildStyle returns a new style with the bitmap set last.
 */
public class MarkerStyleBuilder extends StyleBuilder {
    private Bitmap bitmap;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setSize(float size) {
    }

    public void setHideIfOverlapped(boolean hideIfOverlapped) {
    }

    public void setPlacementPriority(int placementPriority) {
    }

    public MarkerStyle buildStyle() {
        return new MarkerStyle(bitmap);
    }
}
