/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.datasources;

/**
 * Base of tile caches in front of another source.
 */
public abstract class CacheTileDataSource extends TileDataSource {

    protected CacheTileDataSource(TileDataSource dataSource) {
    }

    /**
     * The cache size in bytes.
     */
    public void setCapacity(long capacity) {
    }
}
