/*
 * Draws road traffic colours as lines on the map and refreshes them from a remote service on a
 * timer. A timer task, or making the layer visible, posts a request whose response stream is
 * decoded into a road-id-to-colour map plus a theme colour. The road geometries are then read from
 * the local traffic table and grouped by their level. Each group is added to the map as its own
 * vector layer, shown from that level up to zoom 21. These sub-layers are kept in a list guarded
 * by its own lock so a later rebuild or refresh can take them off the map. stop schedules the
 * timer, start cancels it, and a failed request reschedules it with a 20 s delay.
 */
package org.zenvevex.neshan.map.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.SparseArray;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.AppConfig;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.tools.IndexMapReader;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.tools.c.ApiClient;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.core.MapRange;
import org.zenvevex7.datasources.LocalSpatialIndexType;
import org.zenvevex7.datasources.LocalVectorDataSource;
import org.zenvevex7.graphics.Color;
import org.zenvevex7.layers.TileLayer;
import org.zenvevex7.layers.VectorLayer;
import org.zenvevex7.projections.Projection;
import org.zenvevex7.styles.LineEndType;
import org.zenvevex7.styles.LineJointType;
import org.zenvevex7.styles.LineStyle;
import org.zenvevex7.styles.LineStyleBuilder;
import org.zenvevex7.utils.BitmapUtils;
import org.zenvevex7.vectorelements.Line;
import org.zenvevex7.wrappedcommons.MapPosVector;
import org.zenvevex7.wrappedcommons.VectorElementVector;

public class TrafficLayer extends VectorLayer implements Refreshable, Lifecycle {

    private final Context context;
    /**
     * Repeat interval in milliseconds for the refresh timer after its first run.
     */
    private final long period;
    private final MapView mapView;
    private Timer refreshTimer;
    private TrafficRefreshTask refreshTask = null;
    /**
     * Time of the last decoded response, read by stop to pick the first delay; it is 0 until one
     * arrives.
     */
    private long lastUpdate;
    /**
     * Sub-layers currently inserted into the map view, one per road level.
     */
    private final List<VectorLayer> layers = new ArrayList<>();
    /**
     * True while a rebuild runs, so a second call returns at once instead of building the same
     * layers twice.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Line styles keyed by colour, so all roads with the same colour share one style object.
     */
    private final SparseArray<LineStyle> styleCache = new SparseArray<LineStyle>();

    public TrafficLayer(Context context, long refreshRate, MapView mapView, Projection projection) {
        super(new LocalVectorDataSource(projection));
        this.context = context;
        period = refreshRate;
        this.mapView = mapView;
    }

    private void scheduleInitialRun() {
        scheduleTimer(5000);
    }

    /**
     * The previous timer is cancelled before a new one is made; otherwise the old timer would keep
     * firing alongside the new one.
     */
    private synchronized void scheduleTimer(long delay) {
        try {
            refreshTask = new TrafficRefreshTask();
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            refreshTimer = new Timer();
            refreshTimer.schedule(refreshTask, delay, period);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void fetchTraffic() {
        // Nothing is requested while the layer is hidden; the timer may still fire but then does
        // no work.
        if (isVisible()) {
            ApiClient.requestStream(ApiClient.HttpMethod.POST, AppConfig.apiSecureUrl, buildRequestParams(),
                    new ApiClient.SuccessCallback<InputStream>() {
                        @Override
                        public void onSuccess(InputStream data) {
                            parseTraffic(data);
                        }
                    },
                    new ApiClient.ErrorCallback() {
                        @Override
                        public void onError(Exception e) {
                            e.printStackTrace();
                            // Restarts the cycle with a 20 s first delay, followed by runs every
                            // period ms.
                            scheduleTimer(20000);
                        }
                    });
        }
    }

    private void parseTraffic(InputStream raw) {
        Log.d("trrafic-layer", "parseTraffic");
        if (isVisible()) {
            IndexMapReader indexMapReader = new IndexMapReader(raw);
            try {
                Map<Integer, Integer> integerIntegerMap = indexMapReader.read();
                updateTrafficLayers(integerIntegerMap, indexMapReader.getVersion());
                // Set once the rebuild call returns, whether or not it added any layers.
                lastUpdate = System.currentTimeMillis();

            } catch (IllegalStateException e) {
                // A decode failure leaves the current lines and lastUpdate unchanged.
                e.printStackTrace();
            }
        }
    }

    private void updateTrafficLayers(Map<Integer, Integer> roadColorIds, Integer theme) {
        if (!isVisible()) return;
        Connection conn = null;

        // compareAndSet lets only one caller through; the finally block clears the flag on every
        // exit from the try, including the early return inside the loop below.
        if (!loading.compareAndSet(false, true))
            return;

        try {
            conn = SFSUtilities.wrapConnection(ApiFactory.openDatabase(context));
            Statement statement = conn.createStatement();
            ResultSet rs = statement.executeQuery("SELECT data1,id,LEVEL FROM traffic");
            SpatialResultSet spatialResultSet = rs.unwrap(SpatialResultSet.class);
            Map<Integer, VectorElementVector> levelColorTrafficMap = new HashMap<>();

            long start = System.currentTimeMillis();
            while (spatialResultSet.next()) {
                Geometry geo = spatialResultSet.getGeometry("data1");
                MapPosVector geom = toMapPosVector(geo);
                // Roads missing from the colour map get the theme colour through resolveColor.
                Integer id = spatialResultSet.getInt("id");
                Integer color = roadColorIds.get(id);
                color = resolveColor(color, theme);
                // JDBC matches column labels without regard to case, so "level" reads the LEVEL
                // column selected above.
                int level = spatialResultSet.getInt("level");

                // Geometries that are neither line strings nor multi-line strings give null and
                // the road is skipped.
                if (geom != null) {
                    if (levelColorTrafficMap.get(level) == null) {
                        VectorElementVector vectorElementVector = new VectorElementVector();
                        levelColorTrafficMap.put(level, vectorElementVector);
                    }
                    VectorElementVector currentTrafficLayer = levelColorTrafficMap.get(level);
                    // Example: two roads at level 12 and one at level 15 give two groups, and so
                    // two sub-layers.
                    currentTrafficLayer.add(new Line(geom, buildLineStyle(color, 0)));
                }
            }
            spatialResultSet.close();
            conn.close();

            // Old sub-layers are removed only after the new lines are built, so the previous
            // colours stay on screen while the query runs.
            clearLayers();
            long finish = System.currentTimeMillis();
            for (Map.Entry<Integer, VectorElementVector> entry : levelColorTrafficMap.entrySet()) {
                LocalVectorDataSource localVectorDataSource = new LocalVectorDataSource(MapView.projection, LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_KDTREE);
                localVectorDataSource.addAll(entry.getValue());
                VectorLayer vectorLayer = new VectorLayer(localVectorDataSource);
                // A road grouped under level 14 is drawn only from zoom 14 to 21.
                vectorLayer.setVisibleZoomRange(new MapRange(entry.getKey(), 21));
                if (isVisible()) {
                    synchronized (layers) {
                        // Index 1 is kept when the activity gives no position and every layer
                        // after index 0 is a tile layer.
                        int pos = 1;
                        if (context instanceof MainActivity && ((MainActivity) context).getCurrentMapItem() != null) {
                            // The activity's current map item decides where traffic sits in the
                            // layer stack.
                            pos = ((MainActivity) context).getCurrentMapItem().trafficPosition;
                        } else {
                            // Otherwise traffic goes at the first index from 1 that is not a tile
                            // layer: for layers base, tile, tile, markers, that gives index 3.
                            for (int i = 1; i < mapView.getLayers().count(); i++) {
                                if (!(mapView.getLayers().get(i) instanceof TileLayer)) {
                                    pos = i;
                                    break;
                                }
                            }
                        }

                        mapView.getLayers().insert(pos, vectorLayer);
                        layers.add(vectorLayer);
                    }
                } else {
                    // If the layer is hidden during the loop, insertion stops; groups already
                    // inserted stay in the map and in the list.
                    return;
                }
            }


        } catch (OutOfMemoryError e) {
            // Running out of memory removes all sub-layers, including any inserted in this run.
            e.printStackTrace();
            clearLayers();
        } catch (SQLException e) {
            e.printStackTrace();
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ignored) {
                }
            }
        } finally {
            loading.set(false);
        }
        System.gc();
    }

    // Roads without data take the theme colour; a reported colour of 0 is drawn in a fixed red.
    private Integer resolveColor(Integer color, Integer theme) {
        if (color == null) return theme;
        else {
            if (color == 0) return 0xc03a2c;
            else return color;
        }
    }

    private void clearLayers() {
        synchronized (layers) {
            for (VectorLayer layer : layers) {
                mapView.getLayers().remove(layer);
            }
            layers.clear();
        }
    }

    /**
     * Styles are built once per colour and then reused from the cache.
     */
    private LineStyle buildLineStyle(Integer color, int zoomLevel) {
        if (styleCache.get(color) == null) {
            Color mColor = new Color(color);
            LineStyleBuilder styleBuilder = new LineStyleBuilder();
            if ("shiraz".equals("tehran")) {
                Bitmap patternBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.raster_traffic_1);
                styleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(patternBitmap));
            } else {
                styleBuilder.setWidth(3f);
            }
            styleBuilder.setLineJointType(LineJointType.LINE_JOINT_TYPE_ROUND);
            styleBuilder.setLineEndType(LineEndType.LINE_END_TYPE_STRAIGHT);
            // Only red, green and blue come from the colour; alpha is forced to 255, so lines draw
            // opaque whatever the top byte of the int is.
            styleBuilder.setColor(new Color(mColor.getR(), mColor.getG(), mColor.getB(), (short) 255));
            styleCache.put(color, styleBuilder.buildStyle());
        }
        return styleCache.get(color);
    }


    private MapPosVector toMapPosVector(Geometry geometry) {
        MapPosVector mapPosVector = null;
        if (geometry instanceof MultiLineString) {
            // Only the first part of a multi-line string is drawn; the remaining parts are
            // dropped.
            mapPosVector = toMapPosVector(geometry.getGeometryN(0));
        } else if (geometry instanceof LineString) {
            LineString ls = (LineString) geometry;
            Coordinate[] coordinates = ls.getCoordinates();
            mapPosVector = new MapPosVector();
            for (Coordinate coordinate : coordinates) {
                mapPosVector.add(new MapPos(coordinate.x, coordinate.y));
            }
        }
        return mapPosVector;
    }

    private Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("module", "NativeV4");
        params.put("method", "getColors");
        params.put("resName", "res");
        // The user's login token is sent as uuid with the getColors request.
        params.put("uuid", AppHelper.getLoginToken(context));
        return params;
    }

    /**
     * Every call cancels the timer; showing the layer runs one fetch at once but does not restart
     * the timer, which only stop or a failed request does.
     */
    @Override
    public synchronized void setVisible(boolean visible) {
        synchronized (layers) {
            super.setVisible(visible);
            for (VectorLayer layer : layers) {
                layer.setVisible(visible);
            }
            if (refreshTimer != null)
                refreshTimer.cancel();
            if (visible) {
                fetchTraffic();
            }
        }
    }


    /**
     * Cancels both the pending task and the timer, so no periodic fetch runs until stop schedules
     * a new one.
     */
    @Override
    public void start() {
        try {
            if (refreshTask != null)
                refreshTask.cancel();
            if (refreshTimer != null)
                refreshTimer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void stop() {
        // A first refresh comes after 5 s when the last update is over 60 s old, or when there has
        // been none. Otherwise the first delay is the time left until 60 s: an update 20 s ago
        // gives a first run in 40 s, then one every period ms.
        if (System.currentTimeMillis() - lastUpdate > 60000) {
            scheduleInitialRun();
        } else {
            scheduleTimer(60000 - (System.currentTimeMillis() - lastUpdate));
        }
    }

    /**
     * Takes the sub-layers off the map and cancels the timer through start; the list of sub-layers
     * itself is not cleared here.
     */
    @Override
    public synchronized void refresh() {
        synchronized (layers) {
            for (VectorLayer layer : layers) {
                mapView.getLayers().remove(layer);
            }
            start();
        }
    }


    private class TrafficRefreshTask extends TimerTask {
        @Override
        public void run() {
            // fetchTraffic is called on the Timer's own background thread.
            Log.d("JOHNDOE", "run: time task traffic");
            fetchTraffic();
        }
    }

}
