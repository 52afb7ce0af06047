/*
 * Singleton that turns named MapLayer entries on and off. It builds the right layer object for
 * each LayerType and hands it to a LayerManager keyed by the layer's name. It also records base
 * map layers so they can later be taken off the map together. The LayerManager is built once from
 * the first activity's map view, while later non-null activities only replace the activity field.
 */
package org.zenvevex.neshan.map.layers;

import android.graphics.Color;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.helpers.TrafficSettings;
import org.zenvevex.neshan.map.LayerResources;
import org.zenvevex.neshan.map.layers2.LayerType;
import org.zenvevex.neshan.map.layers2.MapLayer;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex7.layers.Layer;

public class LayerController {

    private static LayerController instance = null;

    private final LayerManager layers;
    private MainActivity activity;
    /**
     * The base map layers recorded by addLayer, which removeBaseLayers takes off the map.
     */
    private final List<Layer> baseLayers = new ArrayList<>();

    public static void clearInstance() {
        instance = null;
    }

    /**
     * With a null activity this only returns the current instance, which is null before the first
     * real call and after clearInstance.
     */
    public static LayerController getInstance(MainActivity activity) {
        if (instance == null && activity != null)
            instance = new LayerController(activity);
        if (instance != null && activity != null)
            instance.activity = activity;
        return instance;
    }

    private LayerController(MainActivity activity) {
        this.activity = activity;
        this.layers = new LayerManager(activity.getMapView());
    }

    public LayerManager getLayers() {
        return layers;
    }

    /**
     * Records a base map layer; the caller puts it into the map view.
     */
    public synchronized void addLayer(Layer layer) {
        baseLayers.add(layer);
    }

    /**
     * Takes every recorded base map layer off the map, so that another map item can replace them.
     */
    public synchronized void removeBaseLayers() {
        for (Layer layer : baseLayers)
            activity.getMapView().getLayers().remove(layer);
        baseLayers.clear();
    }

    /**
     * Returns false only when building, showing or removing a layer throws. A new layer is built
     * by type: Point as a database place layer, Polygon as a zone layer, Online as an OnlineLayer,
     * and Custom by its name.
     */
    public synchronized boolean toggleLayer(MapLayer layer, boolean visible) {
        boolean success = true;
        try {
            if (visible) {
                if (!layers.hasLayer(layer.getName())) {
                    if (layer.getType() == LayerType.Point) {
                        addPlaceLayer(layer.getName());

                    } else if (layer.getType() == LayerType.Polygon) {
                        addZoneLayer(layer.getName());

                    } else if (layer.getType() == LayerType.Online) {
                        addPointLayer(layer);

                    } else if (layer.getType() == LayerType.Custom) {
                        addTypedLayer(layer);
                    }
                } else {
                    // The key is already registered here, so addLayer never uses the null layer
                    // and only makes the existing one visible.
                    layers.addLayer(null, layer.getName(), false);
                }
            } else {
                // Hiding __personal also removes the __favorite layer that addTypedLayer created
                // alongside it.
                switch (layer.getName()) {
                    case "__personal":
                        layers.removeLayer("__favorite", false);
                        break;
                }
                // With ignoreKeep false, a layer registered with keep set to true would only be
                // hidden, not removed.
                layers.removeLayer(layer.getName(), false);
            }
            return success;
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
        }
        return success;
    }

    private void addPointLayer(MapLayer layer) {
        OnlineLayer onlineLayer = new OnlineLayer(activity, layer.getIndex(), layer.getName());
        layers.addSourceLayer(onlineLayer, layer.getName(), false);
    }

    /**
     * Custom layers are chosen by name; a name with no case adds nothing and still counts as
     * success.
     */
    private void addTypedLayer(MapLayer layer) {
        switch (layer.getName()) {
            case "__pligrim":
                SpatialDbLayer pligrim = new SpatialDbLayer(activity, layer, "PLIGRIM_LINE", "PLIGRIM_STATIONS", "LINENUMBER", "mookeb.png");
                layers.addSourceLayer(pligrim, layer.getName(), false);
                break;

            case "__metro":
                MetroLayer metro = new MetroLayer(activity, layer.getIndex());
                layers.addSourceLayer(metro, layer.getName(), false);
                break;

            case "__personal":
                PersonalLayer personal = new PersonalLayer(activity, layer.getIndex());
                layers.addSourceLayer(personal, layer.getName(), false);
                FavoriteLayer favoriteLayer = new FavoriteLayer(activity);
                layers.addSourceLayer(favoriteLayer, "__favorite", false);
                break;

            case "__traffic":
                // The refresh time setting is multiplied by 60000, so a setting of 5 gives 300000.
                TrafficLayer tfLayer = new TrafficLayer(activity, TrafficSettings.getTrafficRefreshTime(activity) * 60000, activity.getMapView(), MapView.projection);
                tfLayer.setVisible(true);
                // The removal ignores the keep flag, so addLayer registers this new instance
                // instead of only showing an old one.
                layers.removeLayer(layer.getName(), true);
                layers.addLayer(tfLayer, layer.getName(), false);
                break;

            case "__camera":
                CameraLayer camLayer = new CameraLayer(activity);
                layers.addSourceLayer(camLayer, layer.getName(), false);
                break;

            case "__event":
                EventLayer eventLayer = new EventLayer(activity);
                // EventLayer is registered as a layer itself; it attaches its own zoom-level
                // children to the map view.
                layers.addLayer(eventLayer, layer.getName(), false);
                break;

        }
    }

    private void addPlaceLayer(String name) throws SQLException {
        // A null name becomes an empty string so it can still serve as the LayerManager key.
        if (name == null)
            name = "";

        @SuppressWarnings("ConstantConditions")
        DbOverlayLayer layer = new DbOverlayLayer(activity, name, LayerResources.loadIcon(activity, name), ApiFactory.openDatabase(activity)) {
            @Override
            protected boolean onItemClicked(org.zenvevex.map.overlay.OverlayItem overlayItem) {
                ((MainActivity) context).getMapFragment().showPoi(overlayItem);
                // Clicks on an item open it through the map fragment's showPoi and are reported as
                // handled.
                return true;
            }
        };

        layers.addSourceLayer(layer, name, false);
    }

    private void addZoneLayer(String name) {
        if (name == null)
            name = "";

        @SuppressWarnings("ConstantConditions")
        PolygonLayer layer = new PolygonLayer(activity, name) {
            @Override
            protected int getBaseColor() {
                // Polygons from the table named traffic_zone are drawn in opaque orange (ARGB
                // 0xFFFF7000); every other table is blue.
                return tableName.equals("traffic_zone") ? 0xFFFF7000 : Color.BLUE;
            }
        };

        layers.addSourceLayer(layer, name, false);
    }

}
