/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.vectortiles;

/**
 * Decodes vector tiles with a style set; takes the style parameters it is given.
 */
public class MBVectorTileDecoder {

    public MBVectorTileDecoder(MBVectorTileStyleSet styleSet) {
    }

    public void setStyleParameter(String name, String value) {
    }
}
