/*
 * Draws the current location as a rotated marker plus an optional accuracy circle in a vector
 * layer whose data source must be a LocalVectorDataSource. The setters store position, accuracy,
 * zoom, bearing and visibility and then call update. When the position or an integral zoom level
 * has changed, update clears the source and redraws both elements; otherwise it only restyles and
 * moves the marker. The same Point instance is reused across redraws, and its icon is picked by
 * accuracy and rotated by bearing.
 */
package org.zenvevex.neshan.map.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.zenvevex.neshan.helper.BitmapUtils2;
import org.zenvevex.neshan.helper.MapLayers;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.datasources.LocalVectorDataSource;
import org.zenvevex7.layers.VectorLayer;
import org.zenvevex7.styles.PointStyle;
import org.zenvevex7.styles.PointStyleBuilder;
import org.zenvevex7.utils.BitmapUtils;
import org.zenvevex7.vectorelements.Point;
import org.zenvevex7.vectorelements.Polygon;

public class ZoomMarkerController {

    private MapPos position = new MapPos(0, 0);
    private MapPos lastPosition = new MapPos(0, 0);

    private Point marker;
    private boolean visible = false;
    private final VectorLayer layer;
    private final Context context;
    private float bearing = 0F;
    private float accuracy = 0F;
    private float zoom = 0F;
    /**
     * Starts at -1 so the first integral zoom always differs and forces a full redraw.
     */
    private float lastZoom = -1F;

    public ZoomMarkerController(Context context, VectorLayer layer) {
        this.layer = layer;
        this.context = context;
    }

    public synchronized void update() {
        // A position whose coordinates sum to 0, including the initial (0, 0), is treated as unset
        // and nothing is drawn.
        if (position.getX() + position.getY() == 0)
            return;
        LocalVectorDataSource dataSource = (LocalVectorDataSource) layer.getDataSource();
        // Full redraw when zoom is within 0.1 above a whole number and differs from the last drawn
        // zoom, or when the position moved. For example, 15.05 after 14 redraws and 15.4 does not,
        // while a bearing-only change takes the else branch.
        if (((zoom % 1F) < 0.1F && lastZoom != zoom) || (position.getX() != lastPosition.getX() || position.getY() != lastPosition.getY())) {
            lastPosition = new MapPos(position.getX(), position.getY());
            lastZoom = zoom;
            dataSource.removeAll();
            addAccuracyCircle(dataSource);
            addMarker(dataSource);
        } else {
            updateMarker(dataSource);
        }
    }

    private void addAccuracyCircle(LocalVectorDataSource dataSource) {
        // minimum accuracy radius worth drawing at the current zoom level
        int threshold = 0;
        // Zooms rounding outside 11 to 18 keep threshold 0, so any non-negative accuracy draws a
        // circle. At zoom 14, accuracy 40 is under 50 and draws none, while 60 draws a circle
        // buffered by 60.
        switch (Math.round(zoom)) {
            case 11:
                threshold = 170;
                break;
            case 12:
                threshold = 120;
                break;
            case 13:
                threshold = 80;
                break;
            case 14:
                threshold = 50;
                break;
            case 15:
                threshold = 30;
                break;
            case 16:
                threshold = 20;
                break;
            case 17:
                threshold = 15;
                break;
            case 18:
                threshold = 10;
                break;

        }

        if (accuracy >= threshold) {
            Polygon accuracyCircle = MapLayers.createPolygon(
                    -1711309908,
                    MapLayers.pointBufferVertices(position, accuracy)

            );

            dataSource.add(accuracyCircle);
            accuracyCircle.setVisible(visible);
        }
    }


    /**
     * Accuracy under 10 picks marker01, under 25 marker02, under 35 marker03, otherwise marker04;
     * 30 gives marker03. The bitmap is decoded on every call and rotated by the current bearing.
     */
    private PointStyle createStyle() {
        PointStyleBuilder pointStyleBuilder = new PointStyleBuilder();
        pointStyleBuilder.setSize(48);
        int layerResource;
        if (accuracy < 10) {
            layerResource = R.drawable.marker01;
        } else if (accuracy < 25) {
            layerResource = R.drawable.marker02;
        } else if (accuracy < 35) {
            layerResource = R.drawable.marker03;
        } else {
            layerResource = R.drawable.marker04;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), layerResource);
        bitmap = BitmapUtils2.rotate(bitmap, bearing);
        pointStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(bitmap));
        return pointStyleBuilder.buildStyle();
    }


    /**
     * Called right after removeAll, so the marker is always re-added to the source, whether new or
     * reused.
     */
    private void addMarker(LocalVectorDataSource dataSource) {
        PointStyle pointStyle = createStyle();
        if (marker == null) {
            marker = new Point(position, pointStyle);
        } else {
            marker.setStyle(pointStyle);
            marker.setPos(position);
        }
        dataSource.add(marker);
        marker.setVisible(visible);

    }

    /**
     * Adds the marker only when it is first created, because an existing marker is still in the
     * source and only needs restyling and moving.
     */
    private void updateMarker(LocalVectorDataSource dataSource) {
        PointStyle pointStyle = createStyle();
        if (marker == null) {
            marker = new Point(position, pointStyle);
            dataSource.add(marker);
        } else {
            marker.setStyle(pointStyle);
            marker.setPos(position);
        }
        marker.setVisible(visible);
    }

    public void setBearing(float bearing) {
        // Bearing changes of 3 or less are ignored: going from 10 to 12.5 keeps the old icon,
        // while 10 to 14 redraws it.
        if (Math.abs(this.bearing - bearing) > 3F) {
            this.bearing = bearing;
            update();
        }
    }

    public synchronized void setZoom(float zoom) {
        // Only zooms within 0.1 above a whole number are stored, so update then sees a zoom
        // different from lastZoom and redraws fully.
        if (this.zoom != zoom && (zoom % 1F) < 0.1F) {
            this.zoom = zoom;
            update();
        }
    }

    public synchronized void setLocation(MapPos mapPos, float accuracy, float zoom, boolean visible) {
        // Unlike setZoom, the zoom here is stored without filtering, and update's own check
        // decides whether the redraw is full.
        this.position = mapPos;
        this.accuracy = accuracy;
        this.zoom = zoom;
        this.visible = visible;
        update();
    }
}
