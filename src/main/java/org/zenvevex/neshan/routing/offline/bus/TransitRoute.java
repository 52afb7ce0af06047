package org.zenvevex.neshan.routing.offline.bus;

import java.io.Serializable;
import java.util.ArrayList;

public class TransitRoute implements Serializable{
    public Long id;
    public Long lineId;
    public Integer type;
    public Integer direction;
    public Integer order;
    public Integer priority;
    public Double cost;
    public Double distance;
    public Integer duration;
    public ArrayList<TransitStop> stops;

    /**
     * cost and duration are not set here and stay null until assigned.
     */
    TransitRoute(Long id, Long lineId, Integer type, Integer direction, Integer order, Integer priority, Double distance, ArrayList<TransitStop> stops) {
        this.id = id;
        this.lineId = lineId;
        this.type = type;
        this.direction = direction;
        this.order = order;
        this.priority = priority;
        this.distance = distance;
        // The cast needs deepCopy to return an ArrayList; anything else throws ClassCastException
        // here.
        this.stops = (ArrayList<TransitStop>) BusRouteFinder.deepCopy(stops);
    }
}
