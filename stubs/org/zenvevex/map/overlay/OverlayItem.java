/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex.map.overlay;

import org.zenvevex7.core.MapPos;
import org.zenvevex7.styles.MarkerStyle;
import org.zenvevex7.vectorelements.Marker;

/**
 * A database overlay row on the map: a marker tagged "__class_name" = "OverlayItemDb" that
 * carries the row id in "id".
 */
public class OverlayItem {
    private final Marker marker;

    public OverlayItem(int id, MapPos pos, MarkerStyle style) {
        marker = new Marker(pos, style);
        marker.setMetaDataElement("__class_name", "OverlayItemDb");
        marker.setMetaDataElement("id", String.valueOf(id));
    }

    public OverlayItem(Marker marker) {
        this.marker = marker;
    }

    public int getId() {
        return Integer.parseInt(marker.getMetaDataElement("id"));
    }

    public Marker getMarker() {
        return marker;
    }
}
