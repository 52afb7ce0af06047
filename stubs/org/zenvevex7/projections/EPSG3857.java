/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.projections;

import org.zenvevex7.core.MapPos;

/**
 * Spherical Web Mercator: map units are metres on a sphere of the WGS84 equatorial radius.
 * toWgs84 is the inverse of fromWgs84.
 */
public class EPSG3857 extends Projection {
    /** Sphere radius in metres. */
    public static final double EARTH_RADIUS = 6378137.0;

    @Override
    public MapPos fromWgs84(MapPos wgs84) {
        double x = Math.toRadians(wgs84.getX()) * EARTH_RADIUS;
        double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(wgs84.getY()) / 2)) * EARTH_RADIUS;
        return new MapPos(x, y);
    }

    @Override
    public MapPos toWgs84(MapPos mapPos) {
        double lon = Math.toDegrees(mapPos.getX() / EARTH_RADIUS);
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(mapPos.getY() / EARTH_RADIUS)) - Math.PI / 2);
        return new MapPos(lon, lat);
    }
}
