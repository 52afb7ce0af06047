/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.components;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex7.layers.Layer;

/**
 * The map's layers, bottom first. All methods are synchronized on this object, since the app
 * changes the list from timer threads; hold that lock to read several entries at once.
 */
public class Layers {
    private final List<Layer> layers = new ArrayList<>();

    /**
     * Adds the layer on top.
     */
    public synchronized void add(Layer layer) {
        layers.add(layer);
    }

    /**
     * Inserts at the index, clamped to 0..count.
     */
    public synchronized void insert(int index, Layer layer) {
        layers.add(Math.max(0, Math.min(index, layers.size())), layer);
    }

    /**
     * False, and nothing changes, when the layer is not there.
     */
    public synchronized boolean remove(Layer layer) {
        return layers.remove(layer);
    }

    public synchronized int count() {
        return layers.size();
    }

    public synchronized Layer get(int index) {
        return layers.get(index);
    }
}
