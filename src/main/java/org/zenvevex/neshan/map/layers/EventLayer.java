/*
 * Fetches traffic events from the service, caches them, and draws the unexpired ones on child
 * vector layers, one per zoom level, that are added straight to the map view. The layer itself
 * only wraps an empty data source. Its constructor creates the children and starts a timer that
 * calls reloadEvents on the timer thread. Each reload clears every child source, then takes the
 * response body or falls back to the cached JSON, and sends each event's shapes to the child for
 * its zoom level. refresh stops the timer and detaches the children.
 */
package org.zenvevex.neshan.map.layers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.zurich.request.EventEntity;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.core.MapRange;
import org.zenvevex7.datasources.LocalVectorDataSource;
import org.zenvevex7.layers.VectorLayer;
import org.zenvevex7.styles.CartoCSSParser;
import org.zenvevex7.styles.LineStyleBuilder;
import org.zenvevex7.styles.PointStyleBuilder;
import org.zenvevex7.styles.PolygonStyleBuilder;
import org.zenvevex7.vectorelements.Line;
import org.zenvevex7.wrappedcommons.MapPosVector;

import retrofit2.Call;
import retrofit2.Response;

public class EventLayer extends VectorLayer implements Refreshable {
    private MainActivity activity;
    /**
     * Child layers keyed by ZoomLevel name; an event's getZoomLevel().name() picks the child that
     * receives its elements.
     */
    private final HashMap<String, VectorLayer> layersByType = new HashMap<>();
    /**
     * Runs reloadEvents off the UI thread; once refresh cancels it, a Timer cannot be rescheduled,
     * so this instance stops reloading for good.
     */
    private final Timer timer = new Timer();

    public EventLayer(MainActivity activity){
        super(new LocalVectorDataSource(MapView.projection));
        this.activity = activity;
        // The children must exist before the first timer run, because reloadEvents clears and
        // fills them; this also needs activity to be assigned already.
        addTypeLayers();
        // The first reload runs after 5000 ms and then at a fixed rate of every 300000 ms, which
        // is five minutes.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                reloadEvents();
            }
        }, 5000L, 300000L);
    }

    private void addTypeLayers() {
        for (EventEntity.ZoomLevel zoomLevel : EventEntity.ZoomLevel.values()) {
            // Each child is backed by an EventClickHandler, so clicks on its points reach that
            // handler.
            VectorLayer tempVectorLayer = new VectorLayer(
                    new EventClickHandler(activity)
            );
            // A child is shown only between its ZoomLevel's min and max zoom.
            tempVectorLayer.setVisibleZoomRange(new MapRange(zoomLevel.getMinZoom(), zoomLevel.getMaxZoom()));
            activity.getMapView().getLayers().add(tempVectorLayer);
            layersByType.put(zoomLevel.name(), tempVectorLayer);
        }
    }

    /**
     * Blocks on the network through execute, so it must not run on the UI thread; the timer calls
     * it from its own thread.
     */
    public void reloadEvents() {
        // Sources are emptied before the fetch, so no events show while the request is in flight
        // or if it fails with no cache.
        clearSources();
        Call<List<EventEntity>> call = ApiFactory.getShirazService().getEvents();
        List<EventEntity> entities;
        try {
            Response<List<EventEntity>> response = call.execute();
            // A null body, as on an error status, falls back to the cache; a non-null body
            // overwrites "event_cache" with the list as JSON.
            if (response.body() != null) {
                entities = response.body();
                SharedPreferences preferences = activity.getSharedPreferences("CACHE", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                Gson gson = new Gson();
                String json = gson.toJson(entities);
                editor.putString("event_cache", json);
                editor.apply();

            } else {
                entities = loadCachedEvents();
            }
        } catch (IOException e) {
            // On a network IOException the cached list is used; if nothing was ever cached it is
            // empty and nothing is drawn.
            entities  = loadCachedEvents();
            e.printStackTrace();
        }
        // A ParseException from getShape skips only that event; any other exception ends the loop
        // for all remaining events.
        try {
            Date currentDate = new Date();
            for (EventEntity eventEntity : entities) {
                // Only events whose end date is still ahead of now are drawn.
                if (currentDate.before(eventEntity.getEndDate())) {
                    try {
                        Geometry geo = eventEntity.getShape();
                        // A Point geometry becomes a single clickable marker.
                        if (geo instanceof Point) {
                            addPointEvent(eventEntity, geo);
                        }
                        if (geo instanceof LineString) {
                            // A line gets the event's own CartoCSS style, or the type's default
                            // line style when that style string is empty.
                            MapPosVector pointPosVectors = lineToPositions(geo);
                            LineStyleBuilder lineStyleBuilder;
                            if (pointPosVectors != null) {
                                lineStyleBuilder = CartoCSSParser.createLineStyleBuilder(
                                        eventEntity.getStyle().isEmpty() ?
                                                eventEntity.getType().getLineStyle()
                                                : eventEntity.getStyle());
                                Line pointObj = new Line(pointPosVectors, lineStyleBuilder.buildStyle());
                                LocalVectorDataSource layerSource = (LocalVectorDataSource) layersByType.get(eventEntity.getZoomLevel().name()).getDataSource();
                                layerSource.add(pointObj);
                            }

                            // add point for line and polygon item
                            if (eventEntity.getType() != EventEntity.EventType.CustomType) {
                                // CustomType events get no marker, so their line or polygon
                                // carries no click metadata and opens no details.
                                addPointEvent(eventEntity, geo.getInteriorPoint());
                            }
                        }
                        if (geo instanceof Polygon) {
                            // Polygons take the same steps as lines, but with polygon styles and
                            // only the outer ring.
                            MapPosVector pointPosVectors = polygonToPositions(geo);
                            PolygonStyleBuilder polygonStyleBuilder;
                            if (pointPosVectors != null) {
                                polygonStyleBuilder = CartoCSSParser.createPolygonStyleBuilder(
                                        eventEntity.getStyle().isEmpty() ?
                                                eventEntity.getType().getPolygonStyle()
                                                : eventEntity.getStyle());
                                org.zenvevex7.vectorelements.Polygon pointObj = new org.zenvevex7.vectorelements.Polygon(pointPosVectors, polygonStyleBuilder.buildStyle());
                                LocalVectorDataSource layerSource = (LocalVectorDataSource) layersByType.get(eventEntity.getZoomLevel().name()).getDataSource();
                                layerSource.add(pointObj);
                            }

                            // add point for line and polygon item
                            if (eventEntity.getType() != EventEntity.EventType.CustomType) {
                                addPointEvent(eventEntity, geo.getInteriorPoint());
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the clickable marker in the event's zoom-level child; the Type and "__class_name"
     * metadata are what EventClickHandler checks and parses.
     */
    private void addPointEvent(EventEntity eventEntity, Geometry geo) {
        PointStyleBuilder pointStyleBuilder = CartoCSSParser.createPointStyleBuilder(
                eventEntity.getStyle().isEmpty() ?
                        eventEntity.getType().getPointStyle()
                        : eventEntity.getStyle());
        // The coordinate's x and y are passed as WGS84 and projected into map coordinates.
        MapPos projectPos = MapView.projection.fromWgs84(new MapPos(geo.getCoordinate().x, geo.getCoordinate().y));
        org.zenvevex7.vectorelements.Point pointObj = new org.zenvevex7.vectorelements.Point(
                projectPos, pointStyleBuilder.buildStyle());
        // An empty event title falls back to the type's title.
        pointObj.setMetaDataElement("Title", eventEntity.getTitle().length() > 0 ?
                eventEntity.getTitle() : eventEntity.getType().getTitle());
        pointObj.setMetaDataElement("Description", eventEntity.getDescription());
        pointObj.setMetaDataElement("Type", eventEntity.getType().toString());
        pointObj.setMetaDataElement("__class_name", "EventLayer");
        LocalVectorDataSource layerSource = (LocalVectorDataSource) layersByType.get(eventEntity.getZoomLevel().name()).getDataSource();
        layerSource.add(pointObj);
    }

    /**
     * Returns null for anything but a LineString; otherwise each vertex in order, projected from
     * WGS84.
     */
    private MapPosVector lineToPositions(Geometry geometry) {
        MapPosVector lineVector = null;
        Coordinate[] coordinates;
        if (geometry instanceof LineString) {
            coordinates = ((LineString) geometry).getCoordinates();
            lineVector = new MapPosVector();
            for (Coordinate coordinate : coordinates) {
                lineVector.add(MapView.projection.fromWgs84(
                        new MapPos(coordinate.x, coordinate.y)));
            }

        }
        return lineVector;
    }

    /**
     * Returns null for anything but a Polygon; otherwise the exterior ring's vertices, projected
     * from WGS84.
     */
    private MapPosVector polygonToPositions(Geometry geometry) {
        MapPosVector polygonVector = null;
        Coordinate[] coordinates;
        if (geometry instanceof Polygon) {
            // Only the shell coordinates are used; any holes are not drawn.
            coordinates = ((Polygon) geometry).getExteriorRing().getCoordinates();
            polygonVector = new MapPosVector();
            for (Coordinate coordinate : coordinates) {
                polygonVector.add(MapView.projection.fromWgs84(
                        new MapPos(coordinate.x, coordinate.y)));
            }

        }
        return polygonVector;
    }

    /**
     * Empties each child's source but leaves the layers on the map, so a reload refills them in
     * place.
     */
    private void clearSources() {
        for (VectorLayer vectorLayer : layersByType.values()) {
            LocalVectorDataSource source = (LocalVectorDataSource) vectorLayer.getDataSource();
            source.removeAll();
        }
    }

    /**
     * Returns an empty list when nothing is cached; otherwise the JSON stored by reloadEvents is
     * parsed back into a list.
     */
    private List<EventEntity> loadCachedEvents() {
        SharedPreferences preferences = activity.getSharedPreferences("CACHE", Context.MODE_PRIVATE);
        String cache = preferences.getString("event_cache", null);
        List<EventEntity> entities = new ArrayList<>();
        if (cache != null) {
            Type type = new TypeToken<ArrayList<EventEntity>>() {}.getType();
            entities = new Gson().fromJson(cache, type);
        }
        return entities;
    }

    @Override
    public void refresh() {
        // Called by LayerManager.removeLayer before this layer is detached. The children were
        // added to the map view directly, not through LayerManager, so they are removed here one
        // by one.
        timer.cancel();
        Iterator<Map.Entry<String, VectorLayer>> iterator =
                layersByType.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, VectorLayer> mapEntry = iterator.next();
            activity.getMapView().getLayers().remove(mapEntry.getValue());
        }
        layersByType.clear();
    }
}
