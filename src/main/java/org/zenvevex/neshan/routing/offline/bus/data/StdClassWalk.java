package org.zenvevex.neshan.routing.offline.bus.data;

/**
 * A point in WGS84 that a walk starts from.
 */
public class StdClassWalk {
    public Double lat;
    public Double lng;
}
