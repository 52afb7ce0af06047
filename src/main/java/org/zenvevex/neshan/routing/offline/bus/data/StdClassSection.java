package org.zenvevex.neshan.routing.offline.bus.data;

/**
 * Kind of a section ("walk", "bus" or "metro") and, for walks, its length in metres.
 */
public class StdClassSection {
    public String type;
    public double distance;
}
