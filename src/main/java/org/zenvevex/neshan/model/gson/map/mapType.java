/*
 * Lists four source kinds, each pairing offline or online with vector or raster.
 */
package org.zenvevex.neshan.model.gson.map;

public enum mapType {
    offline_vector,
    online_vector,
    offline_raster,
    online_raster,
}
