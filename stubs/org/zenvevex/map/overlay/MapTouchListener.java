/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex.map.overlay;

import android.view.MotionEvent;

import org.zenvevex.map.android.view.MapView;

/**
 * Receives raw touches on a map view; true consumes the event.
 */
public interface MapTouchListener {

    boolean onTouch(MotionEvent event, MapView mapView);
}
