/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.datasources;

/**
 * Base of the tile sources. Nothing renders, so no tile is ever requested.
 */
public abstract class TileDataSource {
}
