/*
 * Registry of map layers by string key that adds, hides, shows and removes them on one map view.
 * Each key maps to one layer plus the keep flag given when it was first added. Adding a key that
 * already exists only makes its layer visible again and ignores the new arguments. Refreshable
 * layers are refreshed just before removal, and Lifecycle layers can be started or stopped in
 * bulk.
 */
package org.zenvevex.neshan.map.layers;

import java.util.HashMap;
import java.util.Map;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex7.datasources.LocalVectorDataSource;
import org.zenvevex7.layers.VectorLayer;

public class LayerManager {

    private MapView mapView;
    private final Map<String, VectorLayer> layers = new HashMap<>();
    /**
     * Keep flag per key: a kept layer is only hidden by removeLayer and is skipped by hideLayers,
     * unless ignoreKeep is set.
     */
    private final Map<String, Boolean> keepOnHide = new HashMap<>();
    private final Map<String, Boolean> flagMap = new HashMap<>();

    public LayerManager(MapView mapView) {
        this.mapView = mapView;
    }

    public synchronized void addSourceLayer(LocalVectorDataSource source, String key, boolean keep) {
        if (layers.get(key) == null) {
            keepOnHide.put(key, keep);
            // Only this wrapper VectorLayer is stored, so the Refreshable and Lifecycle checks
            // elsewhere test the wrapper, not the source.
            VectorLayer layer = new VectorLayer(source);
            mapView.getLayers().add(layer);
            layers.put(key, layer);
        } else {
            // The source passed in is not used in this branch; the layer already stored under the
            // key is shown again.
            layers.get(key).setVisible(true);
        }
    }

    public synchronized void addLayer(VectorLayer layer, String key, boolean keep) {
        if (layers.get(key) == null) {
            keepOnHide.put(key, keep);
            mapView.getLayers().add(layer);
            layers.put(key, layer);
        } else {
            layers.get(key).setVisible(true);
        }
    }

    @Deprecated
    public synchronized void addSourceLayerLegacy(LocalVectorDataSource source, String key, boolean keep) {
        addSourceLayer(source, key, keep);
    }

    public synchronized void hideLayers(boolean ignoreKeep) {
        for (Map.Entry<String, VectorLayer> entry : layers.entrySet()) {
            // The Boolean is unboxed, so every key in layers needs a keepOnHide entry; both add
            // methods write one.
            if (keepOnHide.get(entry.getKey()) && !ignoreKeep)
                continue;
            entry.getValue().setVisible(false);
        }
    }

    public synchronized boolean hasLayer(String key) {
        return layers.get(key) != null;
    }

    public synchronized void removeLayer(String key, boolean ignoreKeep) {
        VectorLayer layer = layers.get(key);
        if (layer != null) {
            // A removed layer leaves both the map view and the registry, so a later add with the
            // same key builds it afresh.
            if (!keepOnHide.get(key) || ignoreKeep) {
                if (layer instanceof Refreshable) {
                    Refreshable refreshableLayer = (Refreshable) layer;
                    refreshableLayer.refresh();
                }
                mapView.getLayers().remove(layer);
                layers.remove(key);
            } else
                layer.setVisible(false);
        }
    }

    public synchronized boolean isLayerVisible(String key) {
        VectorLayer layer = layers.get(key);
        if (layer != null) {
            return layer.isVisible();
        }
        return false;
    }

    public synchronized void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    public void refreshAll() {
        // Calls start on every Lifecycle layer, whether visible or not.
        for (Map.Entry<String, VectorLayer> layerEntry : layers.entrySet()) {
            if (layerEntry.getValue() instanceof Lifecycle) {
                ((Lifecycle) layerEntry.getValue()).start();
            }
        }
    }

    public void updateVisibleLayers() {
        // Calls stop only on visible Lifecycle layers; hidden ones are left untouched.
        for (Map.Entry<String, VectorLayer> layerEntry : layers.entrySet()) {
            if (layerEntry.getValue() instanceof Lifecycle && layerEntry.getValue().isVisible()) {
                ((Lifecycle) layerEntry.getValue()).stop();
            }
        }
    }

}
