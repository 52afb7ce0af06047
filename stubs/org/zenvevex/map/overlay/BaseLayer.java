/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex.map.overlay;

import org.zenvevex7.datasources.LocalSpatialIndexType;
import org.zenvevex7.projections.Projection;

/**
 * The data source the app's overlay layers build on.
 */
public class BaseLayer extends ElementDataSource {

    public BaseLayer(Projection projection) {
        super(projection);
    }

    public BaseLayer(Projection projection, LocalSpatialIndexType spatialIndexType) {
        super(projection, spatialIndexType);
    }
}
