/*
 * Holds one candidate bus route leg: the line and station it uses, the node range it covers, its
 * ranking values and the stops along it. It is Serializable, and so is TransitStop, so the stops
 * list can go through BusRouteFinder.deepCopy, whose result is cast back to ArrayList.
 */
package org.zenvevex.neshan.routing.offline.bus;

import java.io.Serializable;
import java.util.ArrayList;

public class TransitRoute implements Serializable{
    public Long lineId;
    public Long stationId;
    public Integer fromNode;
    public Integer toNode;
    public Integer candidateIndex;
    public Integer position;
    public Double priority;
    public Double cost;
    public int routeId;
    public Integer duration;
    public ArrayList<TransitStop> stops;

    /**
     * priority, routeId and duration are not set here; priority and duration stay null and
     * routeId 0 until assigned.
     */
    TransitRoute(Long lineId, Long stationId, Integer fromNode, Integer toNode, Integer candidateIndex, Integer position, Double cost, ArrayList<TransitStop> stops) {
        this.lineId = lineId;
        this.stationId = stationId;
        this.fromNode = fromNode;
        this.toNode = toNode;
        this.candidateIndex = candidateIndex;
        this.position = position;
        this.cost = cost;
        this.stops = (ArrayList<TransitStop>) BusRouteFinder.deepCopy(stops);
    }
}
