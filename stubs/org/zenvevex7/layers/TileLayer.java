/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.layers;

import org.zenvevex7.datasources.TileDataSource;

/**
 * Base of the layers drawn from tiles.
 */
public abstract class TileLayer extends Layer {

    protected TileLayer(TileDataSource dataSource) {
    }
}
