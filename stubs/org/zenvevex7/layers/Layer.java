/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.layers;

import org.zenvevex7.core.MapRange;

/**
 * Base of all map layers: a visible flag (true until set) and the zoom range it shows in.
 */
public abstract class Layer {
    private volatile boolean visible = true;
    private volatile MapRange visibleZoomRange = new MapRange(0, 24);

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public MapRange getVisibleZoomRange() {
        return visibleZoomRange;
    }

    public void setVisibleZoomRange(MapRange range) {
        this.visibleZoomRange = range;
    }

    /**
     * Asks the renderer to redraw the layer; nothing renders here.
     */
    public void refresh() {
    }

    /**
     * Frees native resources in the SDK; the stand-in holds none.
     */
    public void delete() {
    }
}
