/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.vectortiles;

import org.zenvevex7.wrappedcommons.UnsignedCharVector;

/**
 * The style files of vector tiles, as bytes.
 */
public class MBVectorTileStyleSet {

    public MBVectorTileStyleSet(UnsignedCharVector data) {
    }
}
