/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.projections;

import org.zenvevex7.core.MapPos;

/**
 * Converts between WGS84 (x = longitude, y = latitude in degrees) and map units.
 */
public abstract class Projection {

    public abstract MapPos fromWgs84(MapPos wgs84);

    public abstract MapPos toWgs84(MapPos mapPos);
}
