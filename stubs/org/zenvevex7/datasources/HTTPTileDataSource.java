/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.datasources;

/**
 * Tiles from a URL template within a zoom range.
 */
public class HTTPTileDataSource extends TileDataSource {

    public HTTPTileDataSource(int minZoom, int maxZoom, String urlTemplate) {
    }
}
