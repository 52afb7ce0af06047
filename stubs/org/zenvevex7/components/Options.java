/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.components;

import org.zenvevex7.core.MapBounds;
import org.zenvevex7.core.MapRange;
import org.zenvevex7.graphics.Bitmap;

/**
 * Map view options. The zoom range limits the camera zoom; the rest is only held.
 */
public class Options {
    private volatile MapRange zoomRange = new MapRange(0, 24);
    private MapRange tiltRange = new MapRange(30, 90);
    private MapBounds panBounds;
    private boolean rotatable = true;
    private boolean kineticRotation;
    private int tileThreadPoolSize = 1;
    private Bitmap watermarkBitmap;
    private float watermarkScale = 1;

    public MapRange getZoomRange() {
        return zoomRange;
    }

    public void setZoomRange(MapRange zoomRange) {
        this.zoomRange = zoomRange;
    }

    public void setTiltRange(MapRange tiltRange) {
        this.tiltRange = tiltRange;
    }

    public void setPanBounds(MapBounds panBounds) {
        this.panBounds = panBounds;
    }

    public void setRotatable(boolean rotatable) {
        this.rotatable = rotatable;
    }

    public void setKineticRotation(boolean kineticRotation) {
        this.kineticRotation = kineticRotation;
    }

    public void setTileThreadPoolSize(int tileThreadPoolSize) {
        this.tileThreadPoolSize = tileThreadPoolSize;
    }

    public void setWatermarkBitmap(Bitmap watermarkBitmap) {
        this.watermarkBitmap = watermarkBitmap;
    }

    public void setWatermarkScale(float watermarkScale) {
        this.watermarkScale = watermarkScale;
    }
}
