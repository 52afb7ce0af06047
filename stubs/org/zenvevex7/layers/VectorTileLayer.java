/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.layers;

import org.zenvevex7.datasources.TileDataSource;
import org.zenvevex7.vectortiles.MBVectorTileDecoder;

/**
 * A layer of vector tiles read by a decoder.
 */
public class VectorTileLayer extends TileLayer {

    public VectorTileLayer(TileDataSource dataSource, MBVectorTileDecoder decoder) {
        super(dataSource);
    }
}
