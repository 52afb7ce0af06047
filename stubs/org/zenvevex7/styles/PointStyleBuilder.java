/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.styles;

import org.zenvevex7.graphics.Bitmap;

/**
 * Takes point style values; each buildStyle returns a new style.
 */
public class PointStyleBuilder extends StyleBuilder {

    public void setBitmap(Bitmap bitmap) {
    }

    public void setSize(float size) {
    }

    public PointStyle buildStyle() {
        return new PointStyle();
    }
}
