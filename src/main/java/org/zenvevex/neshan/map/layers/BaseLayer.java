/*
 * Abstract base for clickable element layers; each subclass's element data source is tied to the
 * map view's shared static projection.
 */
package org.zenvevex.neshan.map.layers;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.ElementClickListener;

public abstract class BaseLayer extends org.zenvevex.map.overlay.ElementDataSource implements ElementClickListener {
    public BaseLayer() {
        super(MapView.projection);
    }
}
