/*
 * Holds the two routing endpoint markers, A and B, and lets the user drag them on the map. A touch
 * down on a marker lifts it out of the source and shows its bitmap in a floating image view. Moves
 * follow the finger, cancel puts the marker back, and up drops it at the new map position and
 * records it as pointA or pointB from its "AB" metadata. rebuildMarkers swaps the two endpoints
 * and restyles them as A and B, and both a drop and a rebuild remove every element past the first
 * two.
 */
package org.zenvevex.neshan.map.layers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.geometry.GeoPoint;
import org.zenvevex.map.overlay.ElementDataSource;
import org.zenvevex.map.overlay.LabeledMarker;
import org.zenvevex.map.overlay.MapTouchListener;
import org.zenvevex.neshan.map.LayerResources;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.core.ScreenPos;
import org.zenvevex7.projections.Projection;
import org.zenvevex7.styles.MarkerStyle;
import org.zenvevex7.vectorelements.Marker;
import org.zenvevex7.wrappedcommons.VectorElementVector;

public class RoutingLayer extends ElementDataSource implements MapTouchListener {
    /**
     * Endpoint positions in map coordinates, set through setEndpoint from each marker's AB
     * metadata.
     */
    private MapPos pointA = null;
    private MapPos pointB = null;
    /**
     * The marker being dragged; it is non-null from a hit on touch down until touch up or cancel,
     * and a new drag cannot start while it is set.
     */
    private LabeledMarker selectedMarker = null;
    private FrameLayout bubbleLayout;
    private ImageView bubbleImage;
    /**
     * Distance from the marker's anchor to the touch point when the drag began, so the marker does
     * not jump to sit under the finger.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    private boolean enabled = true;

    public RoutingLayer(Projection projection) {
        super(projection);
    }

    @Override
    public boolean onTouch(MotionEvent ev, MapView mapView) {
        if (!enabled)
            return false;

        boolean handled = false;
        int action = ev.getAction();
        int clickX = (int) ev.getX();
        int clickY = (int) ev.getY();

        // The floating view is made on the first touch and added to the map view's parent, whose
        // layout params must be RelativeLayout params for the cast in positionBubble.
        if (bubbleLayout == null) {
            bubbleLayout = new FrameLayout(mapView.getContext());
            bubbleImage = new ImageView(mapView.getContext());
            bubbleLayout.addView(bubbleImage);
            bubbleImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ((ViewGroup) mapView.getParent()).addView(bubbleLayout);
        }
        Resources res = mapView.getContext().getResources();
        float density = res.getDisplayMetrics().density;
        // Takes the first element whose bitmap rectangle contains the touch. It is removed from
        // the source while dragged, so only the floating copy shows.
        if (action == MotionEvent.ACTION_DOWN && selectedMarker == null) {
            for (int i = 0; i < getCount(); i++) {
                LabeledMarker marker = new LabeledMarker((Marker) getElement(i));
                ScreenPos screenPos = mapView.mapToScreen(marker.getPosition());
                BitmapDrawable markerDrawable = new BitmapDrawable(marker.getBitmap());
                if (hitTest(markerDrawable, clickX, screenPos.getX(), clickY, screenPos.getY())) {
                    handled = true;
                    selectedMarker = marker;
                    removeMarker(selectedMarker);
                    notifyChanged();
                    bubbleImage.setImageDrawable(markerDrawable);
                    // Offsets are zeroed for the first placement so the bubble sits exactly over
                    // the marker, then set for the moves that follow.
                    offsetX = 0;
                    offsetY = 0;
                    int clickmaskX = 0, clickmaskY = 0;
                    positionBubble((int) screenPos.getX() - clickmaskX, (int) screenPos.getY() - clickmaskY, density);
                    bubbleLayout.setVisibility(View.VISIBLE);
                    // For example, a touch at (110, 195) on a marker anchored at (100, 200) gives
                    // offsets 10 and -5.
                    offsetX = clickX - (int) screenPos.getX();
                    offsetY = clickY - (int) screenPos.getY();
                    break;
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE && selectedMarker != null) {
            positionBubble(clickX, clickY, density);
            handled = true;
        } else if (action == MotionEvent.ACTION_CANCEL && selectedMarker != null) {
            bubbleLayout.setVisibility(View.GONE);
            addMarker(selectedMarker);
            notifyChanged();
            selectedMarker = null;
            handled = true;
        } else if (action == MotionEvent.ACTION_UP && selectedMarker != null) {
            bubbleLayout.setVisibility(View.GONE);
            // Taking off the offsets maps the finger back to the anchor. With offsets 10 and -5, a
            // lift at (300, 250) drops the marker at (290, 255).
            ScreenPos pos = new ScreenPos(clickX - offsetX, clickY - offsetY);
            MapPos newLocation = new GeoPoint(mapView.screenToMap(pos));
            selectedMarker.setPosition(newLocation);
            addMarker(selectedMarker);
            setEndpoint(selectedMarker, newLocation);
            // Elements past index 1 are dropped, keeping only the endpoint pair.
            for (int i=getCount()-1; i>=2; i--) {
                removeMarker(getMarker(i));
            }
            notifyChanged();
            selectedMarker = null;
            handled = true;
        }
        return handled;
    }

    // The marker is anchored at its bottom centre.
    protected boolean hitTest(Drawable drawable, int clickX, double screenX, int clickY, double screenY) {
        // For example, a 40x60 bitmap anchored at (100, 200) covers x 80 to 120 and y 140 to 200;
        // Rect.contains counts the left and top edges but not the right and bottom.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Rect rect = new Rect((int) screenX - bitmap.getWidth() / 2, (int) screenY - bitmap.getHeight(), (int) screenX + bitmap.getWidth() / 2, (int) screenY);
        return rect.contains(clickX, clickY);
    }

    private void positionBubble(int biasScreenX, int biasScreeenY, float density) {
        // The margins put the bubble's bottom centre at the given point minus the drag offset. For
        // example, a 40x60 bubble at (100, 200) with zero offsets gets margins 80 and 140; with
        // both shifts 0, density does not change the result.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bubbleLayout.getLayoutParams();
        int xShift = 0;
        int yShift = 0;
        params.setMargins(
                (int) (biasScreenX - offsetX - xShift - bubbleLayout.getWidth() / 2 + xShift * density),
                (int) (biasScreeenY - offsetY - yShift - bubbleLayout.getHeight() + yShift * density),
                0, 0);
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        ViewGroup.LayoutParams bparams = bubbleImage.getLayoutParams();
        bparams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        bparams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        bubbleImage.setLayoutParams(bparams);
        bubbleLayout.setLayoutParams(params);
    }

    @Override
    public void addMarker(LabeledMarker marker) {
        // Every add also records the marker's position as an endpoint, so pointA and pointB follow
        // whatever enters the source.
        super.addMarker(marker);
        setEndpoint(marker, marker.getPosition());
    }

    public void setEndpoint(LabeledMarker marker, MapPos position) {
        // An AB value of 1 marks A; any other value sets B.
        if (marker.getIntMetaData("AB") == 1)
            pointA = position;
        else
            pointB = position;
    }

    public MapPos getPointA() {
        return pointA;
    }

    public MapPos getPointB() {
        return pointB;
    }

    public synchronized void rebuildMarkers(Context ctx) {
        // With fewer than two elements there is no endpoint pair, so nothing changes.
        if (getCount() < 2)
            return;

        for (int i = getCount() - 1; i >= 2; i--)
            removeMarker(getMarker(i));
        LabeledMarker firstMarker = getMarker(0);
        LabeledMarker secondMarker = getMarker(1);

        // The positions from before the swap are kept to detect a swap that left both endpoints
        // where they were.
        GeoPoint lastA = null;
        GeoPoint lastB = null;
        if (pointA != null)
            lastA = new GeoPoint(pointA.getX(), pointA.getY());

        if (pointB != null)
            lastB = new GeoPoint(pointB.getX(), pointB.getY());

        // Re-add both endpoints in swapped order, then relabel them as A and B.
        removeAll();
        addMarker(secondMarker);
        addMarker(firstMarker);
        VectorElementVector all = getAll();

        // Markers are relabelled by their new order: element 0 becomes A with the ic_routing_a
        // icon and element 1 becomes B.
        Marker markerA = (Marker) all.get(0);
        Marker markerB = (Marker) all.get(1);
        markerA.setMetaDataElement("AB", "1");
        markerB.setMetaDataElement("AB", "2");

        MarkerStyle styleA = LayerResources.createMarkerStyle(ctx.getResources(), R.drawable.ic_routing_a, 40.0F);
        MarkerStyle styleB = LayerResources.createMarkerStyle(ctx.getResources(), R.drawable.ic_routing_b, 40.0F);
        markerA.setStyle(styleA);
        markerB.setStyle(styleB);

        // Resetting from the relabelled markers overrides what addMarker recorded from their old
        // AB labels.
        pointA = markerA.getGeometry().getCenterPos();
        pointB = markerB.getGeometry().getCenterPos();
        notifyChanged();

        // If both endpoints ended up where they were before and they lie apart, the swap runs again.
        if (pointA != null && pointB != null &&
                lastA != null && lastB != null &&
                !(lastA.getX() == lastB.getX() && lastA.getY() == lastB.getY()) &&
                pointA.getX() == lastA.getX() && pointA.getY() == lastA.getY() &&
                pointB.getX() == lastB.getX() && pointB.getY() == lastB.getY())
            rebuildMarkers(ctx);
    }
}
