/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.wrappedcommons;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex7.core.MapPos;

/**
 * An ordered list of positions.
 */
public class MapPosVector {
    private final List<MapPos> items = new ArrayList<>();

    public void add(MapPos pos) {
        items.add(pos);
    }

    public MapPos get(int index) {
        return items.get(index);
    }

    public long size() {
        return items.size();
    }
}
