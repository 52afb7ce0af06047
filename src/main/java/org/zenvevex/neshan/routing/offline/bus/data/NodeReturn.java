package org.zenvevex.neshan.routing.offline.bus.data;

/**
 * One section of an offline bus route: a walk or a ride. BusRouteFinder fills it and
 * RouteRequester writes it with Jackson, so the field names are the JSON keys the bus parsers read.
 */
public class NodeReturn {
    public StdClassSection section;
    /**
     * A StdClassFinalNode, or the plain string "مبدا" when the section starts at the origin.
     */
    public Object start;
    /**
     * A StdClassFinalNode, or the plain string "مقصد" when the section ends at the destination.
     */
    public Object end;
    public String start_line;
    public String end_line;
    public String line_name;
    /**
     * Null for walks.
     */
    public StdClassPath2 path;
    /**
     * The stations of a ride. Null for walks.
     */
    public StdClassPoint point;
    /**
     * Number of hops between the listed stations of a ride.
     */
    public int station_between;
}
