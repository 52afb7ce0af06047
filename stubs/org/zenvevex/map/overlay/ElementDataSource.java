/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex.map.overlay;

import org.zenvevex7.datasources.LocalSpatialIndexType;
import org.zenvevex7.datasources.LocalVectorDataSource;
import org.zenvevex7.projections.Projection;
import org.zenvevex7.vectorelements.Marker;
import org.zenvevex7.vectorelements.VectorElement;

/**
 * A local data source with index access and LabeledMarker handles on its markers.
 */
public class ElementDataSource extends LocalVectorDataSource {

    public ElementDataSource(Projection projection) {
        super(projection);
    }

    public ElementDataSource(Projection projection, LocalSpatialIndexType spatialIndexType) {
        super(projection, spatialIndexType);
    }

    public int getCount() {
        return (int) getAll().size();
    }

    public VectorElement getElement(int index) {
        return getAll().get(index);
    }

    /**
     * A new handle on the marker at the index.
     */
    public LabeledMarker getMarker(int index) {
        return new LabeledMarker((Marker) getElement(index));
    }

    /**
     * Adds the handle's marker.
     */
    public void addMarker(LabeledMarker marker) {
        add(marker.marker);
    }

    /**
     * Removes the handle's marker.
     */
    public void removeMarker(LabeledMarker marker) {
        remove(marker.marker);
    }

    /**
     * Asks the renderer to redraw the elements; nothing renders here.
     */
    public void notifyChanged() {
    }
}
