/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex.map.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.map.overlay.ElementClickListener;
import org.zenvevex7.components.Layers;
import org.zenvevex7.components.Options;
import org.zenvevex7.core.MapBounds;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.core.MapRange;
import org.zenvevex7.core.ScreenBounds;
import org.zenvevex7.core.ScreenPos;
import org.zenvevex7.datasources.LocalVectorDataSource;
import org.zenvevex7.layers.Layer;
import org.zenvevex7.layers.VectorLayer;
import org.zenvevex7.projections.EPSG3857;
import org.zenvevex7.projections.Projection;
import org.zenvevex7.vectorelements.Marker;
import org.zenvevex7.vectorelements.Point;
import org.zenvevex7.vectorelements.VectorElement;
import org.zenvevex7.wrappedcommons.VectorElementVector;

/**
 * The map view. It draws nothing; it holds the layers, the options and the camera (focus, zoom,
 * rotation, tilt), converts between map and view positions, and turns taps and long presses
 * into the listener calls. Durations are accepted and ignored: every camera change is immediate
 * and is reported to the OnMapMovedListener.
 */
public class MapView extends View {
    /** The projection of all map positions, EPSG:3857; it exists before any view does. */
    public static final Projection projection = new EPSG3857();

    /** Pixels per metre at zoom 0: 256 pixels span the equator. Each zoom level doubles it. */
    private static final double PIXELS_PER_METRE_AT_ZOOM_0 = 256 / (2 * Math.PI * EPSG3857.EARTH_RADIUS);
    /** How far from a marker or point, in dp, a tap still hits it. */
    private static final float HIT_RADIUS_DP = 24;

    private final Layers layers = new Layers();
    private final Options options = new Options();
    private volatile MapPos focusPos = new MapPos(0, 0);
    private volatile float zoom = 0;
    private volatile float rotation = 0;
    private volatile float tilt = 90;
    private volatile OnMapClickListener onTapListener;
    private volatile OnMapClickListener onLongPressListener;
    private volatile OnMapMovedListener onMapMovedListener;
    private GestureDetector gestureDetector;

    /**
     * Called with the map position of a tap or a long press; true when it was handled.
     */
    public interface OnMapClickListener {
        boolean onMapClick(MapPos mapPos, MapView mapView);
    }

    /**
     * Called after every camera change.
     */
    public interface OnMapMovedListener {
        void onMapMoved(MapView mapView);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Layers getLayers() {
        return layers;
    }

    public Options getOptions() {
        return options;
    }

    public MapPos getFocusPos() {
        return focusPos;
    }

    public float getZoom() {
        return zoom;
    }

    public float getMapRotation() {
        return rotation;
    }

    public float getTilt() {
        return tilt;
    }

    /**
     * Moves the focus and keeps the zoom.
     */
    public void setFocusPos(MapPos pos, float durationSeconds) {
        focusPos = pos;
        mapMoved();
    }

    /**
     * Sets the zoom, limited to the options' zoom range.
     */
    public void setZoom(float zoom, float durationSeconds) {
        this.zoom = limitZoom(zoom);
        mapMoved();
    }

    /**
     * Changes the zoom by delta.
     */
    public void zoom(float delta, float durationSeconds) {
        setZoom(zoom + delta, durationSeconds);
    }

    public void setTilt(float tilt, float durationSeconds) {
        this.tilt = tilt;
        mapMoved();
    }

    public void setMapRotation(float rotation, float durationSeconds) {
        this.rotation = rotation;
        mapMoved();
    }

    /**
     * Sets focus and zoom together.
     */
    public void moveTo(MapPos pos, float zoom, float durationSeconds) {
        focusPos = pos;
        this.zoom = limitZoom(zoom);
        mapMoved();
    }

    /**
     * Same as the six-argument form with rotation and tilt kept.
     */
    public void moveToFitBounds(MapBounds bounds, ScreenBounds screenBounds, boolean integerZoom, float durationSeconds) {
        moveToFitBounds(bounds, screenBounds, integerZoom, false, false, durationSeconds);
    }

    /**
     * Centres on the bounds and takes the largest zoom at which they fit in the screen bounds
     * (rounded down when integerZoom is set, then limited to the zoom range). Empty bounds
     * (min above max, as an empty data source gives) leave the camera as it is.
     */
    public void moveToFitBounds(MapBounds bounds, ScreenBounds screenBounds, boolean integerZoom, boolean resetRotation, boolean resetTilt, float durationSeconds) {
        MapPos min = bounds.getMin();
        MapPos max = bounds.getMax();
        double width = max.getX() - min.getX();
        double height = max.getY() - min.getY();
        if (!(width >= 0 && height >= 0 && width < Double.POSITIVE_INFINITY && height < Double.POSITIVE_INFINITY))
            return;
        double screenWidth = Math.abs(screenBounds.getMax().getX() - screenBounds.getMin().getX());
        double screenHeight = Math.abs(screenBounds.getMax().getY() - screenBounds.getMin().getY());
        double pixelsPerMetre = Math.min(screenWidth / width, screenHeight / height);
        float fitZoom = (float) (Math.log(pixelsPerMetre / PIXELS_PER_METRE_AT_ZOOM_0) / Math.log(2));
        if (integerZoom)
            fitZoom = (float) Math.floor(fitZoom);
        focusPos = new MapPos((min.getX() + max.getX()) / 2, (min.getY() + max.getY()) / 2);
        zoom = limitZoom(fitZoom);
        if (resetRotation)
            rotation = 0;
        if (resetTilt)
            tilt = 90;
        mapMoved();
    }

    /**
     * The view position of a map position: the focus is at the view centre, y grows downwards,
     * and the scale follows the zoom. screenToMap is its inverse.
     */
    public ScreenPos mapToScreen(MapPos pos) {
        double scale = pixelsPerMetre();
        MapPos focus = focusPos;
        return new ScreenPos((float) (getWidth() / 2.0 + (pos.getX() - focus.getX()) * scale),
                (float) (getHeight() / 2.0 - (pos.getY() - focus.getY()) * scale));
    }

    /**
     * The map position of a view position; the inverse of mapToScreen.
     */
    public MapPos screenToMap(ScreenPos pos) {
        double scale = pixelsPerMetre();
        MapPos focus = focusPos;
        return new MapPos(focus.getX() + (pos.getX() - getWidth() / 2.0) / scale,
                focus.getY() - (pos.getY() - getHeight() / 2.0) / scale);
    }

    public void setOnTapListener(OnMapClickListener listener) {
        onTapListener = listener;
    }

    public void setOnLongPressListener(OnMapClickListener listener) {
        onLongPressListener = listener;
    }

    public void setOnMapMovedListener(OnMapMovedListener listener) {
        onMapMovedListener = listener;
    }

    /**
     * Detects taps, long presses and one-finger pans, and always consumes the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector == null)
            gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    performTap(screenToMap(new ScreenPos(e.getX(), e.getY())));
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    performLongPress(screenToMap(new ScreenPos(e.getX(), e.getY())));
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    double scale = pixelsPerMetre();
                    MapPos focus = focusPos;
                    setFocusPos(new MapPos(focus.getX() + distanceX / scale, focus.getY() - distanceY / scale), 0);
                    return true;
                }
            });
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * A tap at the map position. The element click listeners (data sources of the shown vector
     * layers) get each visible marker or point within HIT_RADIUS_DP of it, top layer first and
     * last added element first, until one returns true. If none does, the tap listener gets the
     * position.
     */
    public void performTap(MapPos pos) {
        List<Layer> shown = new ArrayList<>();
        synchronized (layers) {
            for (int i = 0; i < layers.count(); i++)
                shown.add(layers.get(i));
        }
        ScreenPos tap = mapToScreen(pos);
        float radius = HIT_RADIUS_DP * getResources().getDisplayMetrics().density;
        for (int i = shown.size() - 1; i >= 0; i--) {
            Layer layer = shown.get(i);
            if (!(layer instanceof VectorLayer) || !isLayerShown(layer))
                continue;
            LocalVectorDataSource source = ((VectorLayer) layer).getDataSource();
            if (!(source instanceof ElementClickListener))
                continue;
            VectorElementVector elements = source.getAll();
            for (int j = (int) elements.size() - 1; j >= 0; j--) {
                VectorElement element = elements.get(j);
                if (isHit(element, tap, radius) && ((ElementClickListener) source).onElementClicked(element))
                    return;
            }
        }
        OnMapClickListener listener = onTapListener;
        if (listener != null)
            listener.onMapClick(pos, this);
    }

    /**
     * A long press at the map position: the long press listener gets it.
     */
    public void performLongPress(MapPos pos) {
        OnMapClickListener listener = onLongPressListener;
        if (listener != null)
            listener.onMapClick(pos, this);
    }

    private boolean isLayerShown(Layer layer) {
        MapRange range = layer.getVisibleZoomRange();
        return layer.isVisible() && zoom >= range.getMin() && zoom <= range.getMax();
    }

    private boolean isHit(VectorElement element, ScreenPos tap, float radius) {
        if (!element.isVisible() || !(element instanceof Marker || element instanceof Point))
            return false;
        ScreenPos at = mapToScreen(element.getGeometry().getCenterPos());
        return Math.hypot(at.getX() - tap.getX(), at.getY() - tap.getY()) <= radius;
    }

    private double pixelsPerMetre() {
        return PIXELS_PER_METRE_AT_ZOOM_0 * Math.pow(2, zoom);
    }

    /**
     * Limits the zoom to the options' zoom range; a zoom that is not a number keeps the current.
     */
    private float limitZoom(float zoom) {
        if (Float.isNaN(zoom))
            return this.zoom;
        MapRange range = options.getZoomRange();
        return Math.max(range.getMin(), Math.min(range.getMax(), zoom));
    }

    private void mapMoved() {
        OnMapMovedListener listener = onMapMovedListener;
        if (listener != null)
            listener.onMapMoved(this);
    }
}
