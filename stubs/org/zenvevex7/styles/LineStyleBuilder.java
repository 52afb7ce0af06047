/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.styles;

import org.zenvevex7.graphics.Bitmap;

/**
 * Takes line style values; each buildStyle returns a new style.
 */
public class LineStyleBuilder extends StyleBuilder {

    public void setBitmap(Bitmap bitmap) {
    }

    public void setWidth(float width) {
    }

    public void setStretchFactor(float stretchFactor) {
    }

    public void setLineJointType(LineJointType lineJointType) {
    }

    public void setLineEndType(LineEndType lineEndType) {
    }

    public LineStyle buildStyle() {
        return new LineStyle();
    }
}
