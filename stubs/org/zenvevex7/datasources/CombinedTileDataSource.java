/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.datasources;

/**
 * Takes tiles below zoomLevel from the first source and the rest from the second.
 */
public class CombinedTileDataSource extends TileDataSource {

    public CombinedTileDataSource(TileDataSource dataSource1, TileDataSource dataSource2, int zoomLevel) {
    }
}
