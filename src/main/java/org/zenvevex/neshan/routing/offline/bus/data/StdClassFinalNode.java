package org.zenvevex.neshan.routing.offline.bus.data;

/**
 * A point in WGS84. Stations carry their display name in unique_id.
 */
public class StdClassFinalNode {
    public Double lat;
    public Double lng;
    public String unique_id;
    /**
     * A StdClassMetaData for a listed station, an empty list of them for a polyline point, and
     * null for a section's start or end.
     */
    public Object metadata;
}
