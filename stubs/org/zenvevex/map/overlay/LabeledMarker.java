/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex.map.overlay;

import android.graphics.Bitmap;

import org.zenvevex7.core.MapPos;
import org.zenvevex7.styles.MarkerStyle;
import org.zenvevex7.vectorelements.Marker;

/**
 * A handle on one marker; position and metadata are read from and written to that marker.
 */
public class LabeledMarker {
    final Marker marker;

    public LabeledMarker(MapPos pos, MarkerStyle style) {
        this(new Marker(pos, style));
    }

    public LabeledMarker(Marker marker) {
        this.marker = marker;
    }

    public MapPos getPosition() {
        return marker.getGeometry().getCenterPos();
    }

    public void setPosition(MapPos pos) {
        marker.setPos(pos);
    }

    /**
     * Stores the number as text in the marker's metadata.
     */
    public void putMetaData(String key, int value) {
        marker.setMetaDataElement(key, String.valueOf(value));
    }

    /**
     * The metadata value as a number; 0 when it is missing or not a number.
     */
    public int getIntMetaData(String key) {
        try {
            return Integer.parseInt(marker.getMetaDataElement(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The android bitmap of the marker's style.
     */
    public Bitmap getBitmap() {
        return marker.getStyle().getBitmap().getAndroidBitmap();
    }
}
