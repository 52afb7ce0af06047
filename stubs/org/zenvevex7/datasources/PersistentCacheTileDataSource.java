/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.datasources;

/**
 * A tile cache kept in a database file.
 */
public class PersistentCacheTileDataSource extends CacheTileDataSource {

    public PersistentCacheTileDataSource(TileDataSource dataSource, String databasePath) {
        super(dataSource);
    }
}
