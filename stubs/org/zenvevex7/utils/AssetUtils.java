/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.utils;

import org.zenvevex7.wrappedcommons.UnsignedCharVector;

/**
 * Loads asset bytes.
 */
public class AssetUtils {

    /**
     * There is no Context here to open the asset with, and nothing renders the style bytes, so
     * the result is empty.
     */
    public static UnsignedCharVector loadBytes(String assetName) {
        return new UnsignedCharVector(new byte[0]);
    }
}
