/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.layers;

import org.zenvevex7.datasources.TileDataSource;

/**
 * A layer of image tiles.
 */
public class RasterTileLayer extends TileLayer {

    public RasterTileLayer(TileDataSource dataSource) {
        super(dataSource);
    }
}
