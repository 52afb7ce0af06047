/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.datasources;

/**
 * Tiles from a URL template within a zoom range.
 */
public class HTTPTileDataSource extends TileDataSource {
    private final int minZoom;
    private final int maxZoom;
    private final String urlTemplate;

    public HTTPTileDataSource(int minZoom, int maxZoom, String urlTemplate) {
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.urlTemplate = urlTemplate;
    }
}
