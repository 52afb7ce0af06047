/*
 * Vector tile layer that keeps the MBVectorTileDecoder it was built with in a field, so callers
 * can reach that decoder through getDecoder.
 */
package org.zenvevex.neshan.map;

import org.zenvevex7.datasources.TileDataSource;
import org.zenvevex7.layers.VectorTileLayer;
import org.zenvevex7.vectortiles.MBVectorTileDecoder;

public class DecodedTileLayer extends VectorTileLayer {

  MBVectorTileDecoder decoder;

  public DecodedTileLayer(TileDataSource dataSource, MBVectorTileDecoder decoder) {
    super(dataSource, decoder);
    this.decoder = decoder;
  }

  public MBVectorTileDecoder getDecoder() {
    return decoder;
  }

}
