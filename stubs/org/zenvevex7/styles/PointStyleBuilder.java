/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.styles;

import org.zenvevex7.graphics.Bitmap;

/**
 * Collects point style values; each buildStyle returns a separate snapshot.
 */
public class PointStyleBuilder extends StyleBuilder {
    private Bitmap bitmap;
    private float size = 20;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public PointStyle buildStyle() {
        return new PointStyle(color, bitmap, size);
    }
}
