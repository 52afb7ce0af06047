/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.datasources;

/**
 * Takes tiles below zoomLevel from the first source and the rest from the second.
 */
public class CombinedTileDataSource extends TileDataSource {
    private final TileDataSource dataSource1;
    private final TileDataSource dataSource2;
    private final int zoomLevel;

    public CombinedTileDataSource(TileDataSource dataSource1, TileDataSource dataSource2, int zoomLevel) {
        this.dataSource1 = dataSource1;
        this.dataSource2 = dataSource2;
        this.zoomLevel = zoomLevel;
    }
}
