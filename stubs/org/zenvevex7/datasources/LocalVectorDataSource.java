/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.datasources;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex7.core.MapBounds;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.projections.Projection;
import org.zenvevex7.vectorelements.VectorElement;
import org.zenvevex7.wrappedcommons.VectorElementVector;

/**
 * Keeps vector elements in insertion order. All methods are synchronized, since the app fills
 * sources from background threads.
 */
public class LocalVectorDataSource {
    private final List<VectorElement> elements = new ArrayList<>();

    public LocalVectorDataSource(Projection projection) {
        this(projection, LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_NULL);
    }

    public LocalVectorDataSource(Projection projection, LocalSpatialIndexType spatialIndexType) {
    }

    public synchronized void add(VectorElement element) {
        elements.add(element);
    }

    public synchronized void addAll(VectorElementVector elements) {
        for (int i = 0; i < elements.size(); i++)
            this.elements.add(elements.get(i));
    }

    /**
     * Removes the element itself (not an equal one). False when it was not there.
     */
    public synchronized boolean remove(VectorElement element) {
        return elements.remove(element);
    }

    public synchronized void removeAll() {
        elements.clear();
    }

    /**
     * A copy of the elements, in insertion order.
     */
    public synchronized VectorElementVector getAll() {
        VectorElementVector all = new VectorElementVector();
        for (VectorElement element : elements)
            all.add(element);
        return all;
    }

    /**
     * The bounding box of all element geometries. With no elements it is min = +inf, max = -inf.
     */
    public synchronized MapBounds getDataExtent() {
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (VectorElement element : elements) {
            MapBounds bounds = element.getGeometry().getBounds();
            minX = Math.min(minX, bounds.getMin().getX());
            minY = Math.min(minY, bounds.getMin().getY());
            maxX = Math.max(maxX, bounds.getMax().getX());
            maxY = Math.max(maxY, bounds.getMax().getY());
        }
        return new MapBounds(new MapPos(minX, minY), new MapPos(maxX, maxY));
    }

    /**
     * Frees native resources in the SDK; the stand-in holds none.
     */
    public void delete() {
    }
}
