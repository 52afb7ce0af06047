/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex.map.overlay;

import org.zenvevex7.projections.Projection;

/**
 * A plain overlay data source.
 */
public class OverlaySource extends ElementDataSource {

    public OverlaySource(Projection projection) {
        super(projection);
    }
}
