/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.vectorelements;

import java.util.HashMap;
import java.util.Map;

import org.zenvevex7.geometry.Geometry;

/**
 * Base of all map elements: a geometry, string metadata and a visible flag.
 */
public abstract class VectorElement {
    private final Map<String, String> metaData = new HashMap<>();
    private volatile boolean visible = true;

    public abstract Geometry getGeometry();

    public synchronized void setMetaDataElement(String key, String value) {
        metaData.put(key, value);
    }

    /**
     * A missing key (or a null value) reads as "".
     */
    public synchronized String getMetaDataElement(String key) {
        String value = metaData.get(key);
        return value != null ? value : "";
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
