/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.vectortiles;

import java.util.HashMap;
import java.util.Map;

/**
 * Decodes vector tiles with a style set; holds the style parameters it is given.
 */
public class MBVectorTileDecoder {
    private final MBVectorTileStyleSet styleSet;
    private final Map<String, String> styleParameters = new HashMap<>();

    public MBVectorTileDecoder(MBVectorTileStyleSet styleSet) {
        this.styleSet = styleSet;
    }

    public synchronized void setStyleParameter(String name, String value) {
        styleParameters.put(name, value);
    }
}
