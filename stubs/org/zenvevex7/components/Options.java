/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.components;

import org.zenvevex7.core.MapBounds;
import org.zenvevex7.core.MapRange;
import org.zenvevex7.graphics.Bitmap;

/**
 * Map view options. The zoom range limits the camera zoom; the rest is taken and not kept, as
 * nothing is drawn.
 */
public class Options {
    private volatile MapRange zoomRange = new MapRange(0, 24);

    public MapRange getZoomRange() {
        return zoomRange;
    }

    public void setZoomRange(MapRange zoomRange) {
        this.zoomRange = zoomRange;
    }

    public void setTiltRange(MapRange tiltRange) {
    }

    public void setPanBounds(MapBounds panBounds) {
    }

    public void setRotatable(boolean rotatable) {
    }

    public void setKineticRotation(boolean kineticRotation) {
    }

    public void setTileThreadPoolSize(int tileThreadPoolSize) {
    }

    public void setWatermarkBitmap(Bitmap watermarkBitmap) {
    }

    public void setWatermarkScale(float watermarkScale) {
    }
}
