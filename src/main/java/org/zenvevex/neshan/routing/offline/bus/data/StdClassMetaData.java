package org.zenvevex.neshan.routing.offline.bus.data;

/**
 * Id and colour of a polyline or a station. strokeColor is "#RRGGBB" and colorIndex its place in
 * the finder's palette; stations carry only the id.
 */
public class StdClassMetaData {
    public int id;
    public String strokeColor;
    public int colorIndex;
}
