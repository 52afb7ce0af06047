/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.wrappedcommons;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex7.vectorelements.VectorElement;

/**
 * An ordered list of vector elements.
 */
public class VectorElementVector {
    private final List<VectorElement> items = new ArrayList<>();

    public void add(VectorElement element) {
        items.add(element);
    }

    public VectorElement get(int index) {
        return items.get(index);
    }

    public long size() {
        return items.size();
    }
}
