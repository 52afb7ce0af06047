/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.styles;

import org.zenvevex7.graphics.Bitmap;
import org.zenvevex7.graphics.Color;

/**
 * Style of a line.
 */
public class LineStyle extends Style {
    private final Bitmap bitmap;
    private final float width;
    private final float stretchFactor;
    private final LineJointType lineJointType;
    private final LineEndType lineEndType;

    LineStyle(Color color, Bitmap bitmap, float width, float stretchFactor, LineJointType lineJointType, LineEndType lineEndType) {
        super(color);
        this.bitmap = bitmap;
        this.width = width;
        this.stretchFactor = stretchFactor;
        this.lineJointType = lineJointType;
        this.lineEndType = lineEndType;
    }
}
