/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.styles;

import org.zenvevex7.graphics.Bitmap;

/**
 * Collects line style values; each buildStyle returns a separate snapshot.
 */
public class LineStyleBuilder extends StyleBuilder {
    private Bitmap bitmap;
    private float width = 4;
    private float stretchFactor = 1;
    private LineJointType lineJointType;
    private LineEndType lineEndType;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setStretchFactor(float stretchFactor) {
        this.stretchFactor = stretchFactor;
    }

    public void setLineJointType(LineJointType lineJointType) {
        this.lineJointType = lineJointType;
    }

    public void setLineEndType(LineEndType lineEndType) {
        this.lineEndType = lineEndType;
    }

    public LineStyle buildStyle() {
        return new LineStyle(color, bitmap, width, stretchFactor, lineJointType, lineEndType);
    }
}
