/*
 * Finds public-transit routes between two coordinates from a transit database and returns each
 * route as a list of walk, bus and metro legs for display. startRouting stores the endpoints, and
 * collectCandidates gathers node paths between transit nodes near each endpoint. searchRoutes
 * turns those paths into line-by-line rides through a best-first search ordered by cost in
 * minutes. removeReversed, pruneRoutes and filterRedundant then thin the options, and buildResult
 * writes the legs. The steps share state through instance fields (origin, destination, candidates,
 * routeOptions, results) and only work in that order, while nextId and the line colours carry over
 * between calls on one instance.
 */
package org.zenvevex.neshan.routing.offline.bus;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.zenvevex.neshan.routing.offline.bus.data.NodeReturn;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassFinalNode;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassForMetadata;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassMetaData;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassPath2;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassPoint;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassSection;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassWalk;

/**
 * Each startRouting call overwrites the search fields, so calls on one instance must not overlap.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BusRouteFinder {
    private static final String TAG = "BusRouteFinder";

    /**
     * Degrees-to-radians factor (pi / 180) used only by haversineKm.
     */
    public Double degToRad = 0.017453292519943;
    public Double transferPenalty = 0.65;
    public Double maxWalkKm = 15.0; //15
    public Double maxStops = 7.0; //7
    public Double stopCostFactor = 0.5; //0.5
    /**
     * Walking speed in km/h; distance / walkSpeed * 60 gives minutes, so 1.75 km costs 30 minutes.
     */
    public Double walkSpeed = 3.5;
    /**
     * Weight on the along-line distances in the array form of bestConnection.
     */
    public Double gapWeight = 0.25; //0.25
    public Double maxSearchDepth = 4.0; //4
    /**
     * Ride speeds in km/h chosen in edgeCost: metroSpeed for line ids above the metro threshold,
     * brtSpeed for lines whose type starts with "BRT", defaultSpeed otherwise.
     */
    public Double defaultSpeed = 35.0;
    public Double brtSpeed = 45.0;
    public Double metroSpeed = 60.0;

    /**
     * Bus line colours, handed out in turn by buildPathMetadata and wrapped back to the first
     * after the last.
     */
    private String[] routeColors = {"#ea1300", "#06009d", "#4cce6a", "#4DF0E8", "#D900FF", "#2600FF", "#EAFF00", "#FFA200",
            "#5C0101", "#0A015C", "#085C01", "#4B8273","#717D01"};

    /**
     * Both endpoint maps hold the keys "lat" and "lng", and every method that reads them uses
     * those two keys.
     */
    private Map<String, Double> origin;
    private Map<String, Double> destination;
    /**
     * Replaced by each pipeline stage in turn; each stage reads the list the previous one left.
     */
    private ArrayList<RouteOption> routeOptions;
    /**
     * One inner list per route option, holding that option's legs in travel order.
     */
    private ArrayList<Object> results;


    /**
     * Counter for metadata ids on path and stop nodes; it is never reset, so ids keep rising
     * across searches.
     */
    private int nextId = 0;
    private Integer colorCursor = 0;
    /**
     * Line id to {colour string, colour index}, so a line keeps the same colour in every leg and
     * every later search.
     */
    private Map<Long, Object[]> colorByLine = new HashMap<Long, Object[]>();
    /**
     * Node paths kept by collectCandidates; a route's routeId and a RouteOption's id are positions
     * in this list.
     */
    private ArrayList<PathCandidate> candidates;
    /**
     * When true, stations are reported by hashId and non-metro line labels by hashedLabel.
     */
    private boolean useHashedIds;
    /**
     * Every station, line and path lookup goes through this database.
     */
    TransitDatabase store;

    public BusRouteFinder(Context context) {
        store = new TransitDatabase(context);
    }

    /**
     * Runs the whole pipeline and returns the results list, one entry per surviving route option.
     * The step order matters: removeReversed works on the raw search output, pruneRoutes adds the
     * walk-only option and ranks, filterRedundant drops options that differ only by a one-stop
     * ride at either end, and buildResult needs the final list.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public ArrayList<Object> startRouting(double origLat, double origLon, double destLat, double destLon) {
        Map<String, Double>  originPoint = new HashMap<String, Double>() ;
        originPoint.put("lat",origLat);
        originPoint.put("lng",origLon);

        Map<String, Double> destinationPoint = new HashMap<String, Double>() ;
        destinationPoint.put("lat",destLat);
        destinationPoint.put("lng",destLon);


        // Must come first, since collectCandidates and every later step read origin and
        // destination.
        setEndpoints(originPoint, destinationPoint);
        collectCandidates();
        Log.d(TAG, "startRouting: "+candidates);
        routeOptions = searchRoutes();
        Log.d(TAG, "startRouting: "+routeOptions);

        removeReversed();
        routeOptions = pruneRoutes();
        routeOptions = filterRedundant();
        buildResult();

        return results;


    }

    private void setEndpoints(Map<String, Double> orig, Map<String, Double> dest) {
        origin = orig;
        destination = dest;
    }

    /**
     * Returns a single space for an empty string and the string itself otherwise; a null argument
     * throws NullPointerException.
     */
    public String blankIfEmpty(String s) {
        return (s.length() <= 0) ? " " : s;
    }

    /**
     * Adds a walk-only option, drops options with duplicate stop-code sequences, then splits the
     * rest into two groups measured against the cheapest option. For a lowest cost of 40 minutes,
     * the first group takes routes up to 48 minutes (1.2x), and the second takes routes up to 60
     * (1.5x), but drops any over 52 (1.3x) that overlaps an already kept path. Routes with a stop
     * whose boarding and alighting stations are equal are left out of both groups.
     */
    private ArrayList<RouteOption> pruneRoutes() {
        // first remove routes with identical stop codes
        ArrayList<RouteOption> newRouteOptions = new ArrayList<RouteOption>();
        Map<Integer, RouteOption> overlappingRouteOptions = new HashMap<Integer, RouteOption>();
        // Sentinel above any real cost, so the first option always lowers it.
        Double lowestCost = 999999999999.0;
        // add a direct walking route between origin and destination
        Double walkCost = haversineKm(new Double[]{origin.get("lat"), origin.get("lng")}, new Double[]{destination.get("lat"), destination.get("lng")})
                / walkSpeed * 60;
        RouteOption direct = new RouteOption();
        // Id -2 marks the walk-only option; overlapsPath returns false for negative ids, and the
        // option has no candidate path to compare.
        direct.id = -2;
        direct.stops = new TransitStop[0];
        direct.cost = walkCost;
        routeOptions.add(direct);
        
        // The walk-only option is included, so lowestCost never exceeds the direct walk time.
        for (RouteOption rr : routeOptions) {
            lowestCost = (rr.cost < lowestCost) ? rr.cost : lowestCost;
        }

        Double lenientDetourLimit = lowestCost * 1.3;
        Double lenientCumulativeLimit = lowestCost * 1.5;
        Double overlappingLimit = lowestCost * 1.2;

        Map<Integer, Object> nonOverlappingIds = new HashMap<Integer, Object>();
        String ids = "";


        ArrayList<RouteOption> tempList = new ArrayList<RouteOption>();
        Map<String, String> seenStopCodes = new HashMap<String, String>();
        // Keys are stop codes joined with "**"; the first option with a given key is kept and
        // later ones are dropped. The walk-only option has the empty key.
        for (RouteOption r : routeOptions) {
            ids = "";

            for (TransitStop stop : r.stops) {
                ids += stop.stopCode + "**";
            }

            if (seenStopCodes.get(ids) == null) {
                seenStopCodes.put(ids, "yes");
                tempList.add(r);
            }
        }

        routeOptions = tempList;


        // First group: routes within 1.2x of the lowest cost, recorded by id so the second pass
        // can skip every option that shares that id.
        for (RouteOption rr : routeOptions) {
            boolean overlapping = false;
            for (TransitStop stop : rr.stops) {
                if (stop.stationId != null && stop.stationId.equals(stop.lineId)) {
                    overlapping = true;
                    break;
                }
            }

            if (overlapping == false && rr.cost <= overlappingLimit) {
                newRouteOptions.add(rr);
                nonOverlappingIds.put(rr.id, 1);
            }


        }


        // Second group: routes within 1.5x that did not make the first group, with at most one
        // route per id.
        for (RouteOption rr : routeOptions) {

            boolean overlapping = false;
            for (TransitStop stop : rr.stops) {
                if (stop.stationId != null && stop.stationId.equals(stop.lineId)) {
                    overlapping = true;
                    break;
                }
            }
            if (overlapping == true) continue;

            if (nonOverlappingIds.containsKey(rr.id) && nonOverlappingIds.get(rr.id).equals(1)) continue;

            if (rr.cost > lenientCumulativeLimit) continue;

            // A route whose candidate path overlaps one already kept in either group survives only
            // if it is within 1.3x of the lowest cost.
            if (overlapsPath(rr.id, nonOverlappingIds.keySet().toArray(new Integer[0]),
                    overlappingRouteOptions.keySet().toArray(new Integer[0])) &&
                    rr.cost > lenientDetourLimit) continue;

            // Several options can share an id (the same candidate path); the cheapest one is kept.
            if (!overlappingRouteOptions.containsKey(rr.id)) {
                overlappingRouteOptions.put(rr.id, rr);
            } else {
                if (overlappingRouteOptions.get(rr.id).cost > rr.cost) {
                    overlappingRouteOptions.put(rr.id, rr);
                }
            }

        }


        Collections.sort(newRouteOptions, new CostComparator());
        ArrayList<RouteOption> arr = new ArrayList<RouteOption>(overlappingRouteOptions.values());
        Collections.sort(arr, new CostComparator());
        // The first group is capped at its 7 cheapest routes, and the whole second group is
        // appended after it.
        if (newRouteOptions.size() > 7) newRouteOptions = new ArrayList<RouteOption>(newRouteOptions.subList(0, 7));
        newRouteOptions.addAll(arr);

        ArrayList<RouteOption> list = new ArrayList<RouteOption>();
        ArrayList<RouteOption> directRouts = new ArrayList<RouteOption>();

        // Walk-only options (no stops) are moved to the end, so transit options always come first.
        for (RouteOption r : newRouteOptions) {
            if (r.stops.length == 0)
                directRouts.add(r);
            else
                list.add(r);
        }
        list.addAll(directRouts);

        return list;
    }

    /**
     * Joins stopCode values from index leftBoundary up to length - rightBoundary, each followed by
     * "*". For codes 12, 40, 55 and boundaries (1, 0), the result is "40*55*"; boundaries that
     * leave no range give "".
     */
    private String joinLineIds(RouteOption r, Integer leftBoundary, Integer rightBoundary) {
        String result = "";
        for (int i = leftBoundary; i < r.stops.length - rightBoundary; i++) {
            result += r.stops[i].stopCode + "*";
        }
        return result;
    }

    /**
     * Reads up to two rows from the store and returns their absolute difference, with a missing
     * row counted as 0. Rows [5, 6] give 1, a single row [4] gives 4, and no rows give 0.
     */
    private Long timeBetween(Long lineId, Long stationId, Long targetLineId) {
        Long firstRow = 0L;
        Long secondRow = 0L;
        ArrayList<Long> rows = store.getStationRows(lineId, stationId, targetLineId);
        if (rows.size() > 0) firstRow = rows.get(0);
        if (rows.size() > 1) secondRow = rows.get(1);
        return Math.abs(firstRow - secondRow);

    }

    /**
     * Keeps an option unless its stops, with a one-row ride trimmed from the start or end, match a
     * route already kept. M holds the full stop-code key of each kept route. For example, after a
     * route with key "12*40*" is kept, a route 7, 12, 40 whose first ride spans one row has first
     * = "12*40*" and is dropped.
     */
    private ArrayList<RouteOption> filterRedundant() {
        Map<String, Integer> M = new HashMap<String, Integer>(); // check for previously hashed
        ArrayList<RouteOption> list = new ArrayList<RouteOption>();

        for (RouteOption r : routeOptions) {
            String first = "0";
            String last = "0";
            String firstAndLast = "0";

            Integer numFinalAlighting = 0;

            int finalAltStops = r.stops.length - 1;

            // The length check keeps walk-only options out of this lookup.
            if (r.stops.length > 0 && timeBetween(r.stops[0].stationId, r.stops[0].lineId, r.stops[0].getCodeAsLong()).equals(1L)) {
                numFinalAlighting++;
                first = joinLineIds(r, 1, 0);

            }

            // finalAltStops is -1 for an option with no stops, so the check skips it.
            if (finalAltStops >= 0 && r.stops.length > finalAltStops &&
                    timeBetween(r.stops[finalAltStops].stationId, r.stops[finalAltStops].lineId, r.stops[finalAltStops].getCodeAsLong()).equals(1L)) {
                numFinalAlighting++;
                last = joinLineIds(r, 0, 1);

            }

            // Only when both end rides span one row is the key with both ends trimmed built;
            // otherwise it stays "0".
            if (numFinalAlighting == 2) {
                firstAndLast = joinLineIds(r, 1, 1);
            }

            if (!(M.containsKey(first) && (M.get(first) > 0 || M.get(last) > 0 || M.get(firstAndLast) > 0))) {
                String forward = joinLineIds(r, 0, 0);
                M.put(forward, 1);
                list.add(r);
            }
        }
        return list;
    }


    /**
     * Reports whether candidate path pathId nearly repeats any path already kept in either group.
     * Only paths with the same node count are compared, position by position, over their interior
     * nodes. For a kept path of 6 nodes (4 interior), a candidate that matches at least 3 of them
     * overlaps, and a kept path with at most 2 interior nodes matches every same-length candidate.
     */
    private boolean overlapsPath(int pathId, Integer[] nonOverlappingIds, Integer[] overlappingIds) {
        Integer[] intersectionIds = unionIds(nonOverlappingIds, overlappingIds);

        // Negative ids, such as the walk-only option, never overlap.
        if (pathId < 0) return false;

        for (Integer keptId : intersectionIds) {
            if (keptId < 0) continue;
            PathCandidate candidate = candidates.get(pathId);
            PathCandidate keptCandidate = candidates.get(keptId);

            //path length must be the same!
            if (!candidate.length.equals(keptCandidate.length)) continue;
            int commonStates = 0;
            //except last and first
            for (int r = 1; r < keptCandidate.nodes.size() - 1; r++) {
                if (keptCandidate.nodes.get(r).equals(candidate.nodes.get(r))) {

                    commonStates++;
                }
            }
            int fatherPathStates = candidates.get(keptId).nodes.size() - 2;

            if (fatherPathStates <= 2 || commonStates >= fatherPathStates - 1) return true;

        }
        return false;
    }

    /**
     * Position of targetNode in the line's station array, or -1 when the line does not list it.
     */
    private Integer indexOfNode(Long targetNode, Long lineId) {
        LineInfo line = store.getLine(lineId);
        for (int i = 0; i < line.stations.length; i++) {
            if (targetNode.equals(line.stations[i])) return i;
        }
        return -1;
    }

    /**
     * Drops any option with a ride whose boarding station has a higher row on its line than its
     * alighting station, so the ride would run against the line's station order. Walk hops
     * ("neighbor") and metro lines are not checked.
     */
    private void removeReversed() {
        ArrayList<RouteOption> newRouteOptions = new ArrayList<RouteOption>();
        for (RouteOption r : routeOptions) {
            Boolean reversed = false;
            for (TransitStop stop : r.stops) {
                if (stop.stopCode.equals("neighbor")) continue;
                // metro lines are not checked
                if (stop.getCodeAsLong() > 1000000000000L) continue;

                Long st = stop.stationId;
                Long ln = stop.lineId;
                Long stationDistance = nodeDistance(st, stop.getCodeAsLong());
                Long lineDistance = nodeDistance(ln, stop.getCodeAsLong());
                if (stationDistance > lineDistance) {
                    reversed = true;
                    break;
                }
            }
            if (reversed == true) continue;
            if (!reversed) newRouteOptions.add(r);
        }
        routeOptions = newRouteOptions;
    }


    /**
     * Adjusts one ride's boarding (stationId) and alighting (lineId) stations in place. For each
     * end, it finds the nearest other station on the line; an end counts as ok when that
     * neighbour's row differs from its own by exactly 1. An end that is not ok may switch to its
     * neighbour, choosing the latest boarding row and the earliest alighting row that still keep
     * boarding before alighting. For example, boarding row 10 with neighbour row 14 (not ok) and
     * alighting row 20 with neighbour row 21 (ok) moves boarding to the row-14 station. If any of
     * the four rows is -1, nothing changes.
     */
    private void fixTransfers(TransitStop stop) {
        Double boardingNearestKm = 999999.0;
        Long boardingNeighbor = -1L;
        Double alightingNearestKm = 999999.0;
        Long alightingNeighbor = -1L;

        Long lastB4Best = stop.stationId;
        Long firstAfterBest = stop.lineId;
        Double[] lastB4BestCoords = store.getStationCoords(stop.stationId);
        Double[] firstAfterBestCoords = store.getStationCoords(stop.lineId);
        Long[] lineNodes = store.getLine(stop.getCodeAsLong()).stations;

        // Strict comparisons keep the first nearest station on ties, and each end's own station is
        // excluded.
        for (Long targetStation : lineNodes) {
            Double[] coords = store.getStationCoords(targetStation);
            Double boardingKm = haversineKm(lastB4BestCoords, coords);
            Double alightingKm = haversineKm(firstAfterBestCoords, coords);

            // nearest other station of the line to each end of the ride
            if (!targetStation.equals(lastB4Best) && boardingKm < boardingNearestKm) {
                boardingNearestKm = boardingKm;
                boardingNeighbor = targetStation;
            }

            if (!targetStation.equals(firstAfterBest) && alightingKm  < alightingNearestKm) {
                alightingNearestKm = alightingKm;
                alightingNeighbor = targetStation;
            }


        }
        Long lastB4loc = nodeDistance(lastB4Best, stop.getCodeAsLong());
        Long lastB4locAlt = nodeDistance(boardingNeighbor, stop.getCodeAsLong());
        Long firstAfterLoc = nodeDistance(firstAfterBest, stop.getCodeAsLong());
        Long firstAfterLocAlt = nodeDistance(alightingNeighbor, stop.getCodeAsLong());
        String lastB4Ok = "not_ok";
        String firstAfterOk = "not_ok";

        if (lastB4loc != -1L && lastB4locAlt != -1L && firstAfterLoc != -1L && firstAfterLocAlt != -1L) {
            if (Math.abs(firstAfterLocAlt - firstAfterLoc) == 1) {
                firstAfterOk = "ok";
            }
            if (Math.abs(lastB4loc - lastB4locAlt) == 1) {
                lastB4Ok = "ok";
            }
            if (!lastB4Ok.equals("ok") || !firstAfterOk.equals("ok")) {
                ArrayList<Long[]> firstOptions = new ArrayList<Long[]>();
                firstOptions.add(new Long[]{firstAfterBest, firstAfterLoc});
                if (firstAfterOk.equals("not_ok")) {
                    firstOptions.add(new Long[]{alightingNeighbor, firstAfterLocAlt});
                }
                ArrayList<Long[]> lastOptions = new ArrayList<Long[]>();
                lastOptions.add(new Long[]{lastB4Best, lastB4loc});
                if (lastB4Ok.equals("not_ok")) {
                    lastOptions.add(new Long[]{boardingNeighbor, lastB4locAlt});
                }

                // Boarding options whose row is below at least one alighting option's row.
                ArrayList<Long[]> firstOptionsTemp = new ArrayList<Long[]>();
                for (Long[] lastArray : lastOptions) {
                    Boolean matched = false;
                    for (Long[] firstArray : firstOptions) {
                        if (lastArray[1] < firstArray[1]) {
                            matched = true;
                        }
                    }
                    if (matched) {
                        firstOptionsTemp.add(lastArray);
                    }
                }


                // Alighting options whose row is above at least one boarding option's row.
                ArrayList<Long[]> lastOptionsTemp = new ArrayList<Long[]>();
                for (Long[] firstArray : firstOptions) {
                    Boolean matched = false;
                    for (Long[] lastArray : lastOptions) {
                        if (lastArray[1] < firstArray[1]) {
                            matched = true;
                        }
                    }
                    if (matched) {
                        lastOptionsTemp.add(firstArray);
                    }
                }

                // The alighting end takes the option with the smaller row.
                if (firstAfterOk.equals("not_ok")) {
                    if (lastOptionsTemp.size() == 1) {
                        stop.lineId = lastOptionsTemp.get(0)[0];
                    } else {
                        if (lastOptionsTemp.get(0)[1] < lastOptionsTemp.get(1)[1]) {
                            stop.lineId = lastOptionsTemp.get(0)[0];
                        } else {
                            stop.lineId = lastOptionsTemp.get(1)[0];
                        }
                    }
                }

                // The boarding end takes the option with the larger row.
                if (lastB4Ok.equals("not_ok")) {
                    if (firstOptionsTemp.size() == 1) {
                        stop.stationId = firstOptionsTemp.get(0)[0];
                    } else {
                        if (firstOptionsTemp.get(0)[1] > firstOptionsTemp.get(1)[1]) {
                            stop.stationId = firstOptionsTemp.get(0)[0];
                        } else {
                            stop.stationId = firstOptionsTemp.get(1)[0];
                        }

                    }

                }
            }
        }
    }


    /**
     * Row of the station on the given line from the store; a null station gives -1 without a
     * lookup.
     */
    private Long nodeDistance(Long stationId, Long lineKey) {
        if (stationId == null) {
            return -1L;
        }
        return store.getStationRow(stationId, lineKey);
    }


    /**
     * Indices of the shape points nearest to fromStation and toStation, moved one step inward.
     * Nearest points 3 and 10 give {4, 9}, and the caller then copies points 4 to 8. Shape points
     * are [lng, lat], hence the swapped indices.
     */
    private Integer[] nearestIndices(Long fromStation, Long toStation, Long lineKey) {
        Double fromNearestKm = 99999.0;
        Double toNearestKm = 99999.0;

        Integer fromNearestIndex = -1;
        Integer toNearestIndex = -1;
        LineInfo line = store.getLine(lineKey);
        // Strict comparisons keep the earliest shape index on ties. An empty shape leaves both
        // indices at -1, which returns {0, -2}.
        for (int i = 0; i < line.shape.length; i++) {
            Double[] shapePoint = line.shape[i];
            Double fromKm = haversineKm(store.getStationCoords(fromStation), new Double[]{shapePoint[1], shapePoint[0]});
            Double toKm = haversineKm(store.getStationCoords(toStation), new Double[]{shapePoint[1], shapePoint[0]});
            if (toKm < toNearestKm) {
                toNearestKm = toKm;
                toNearestIndex = i;
            }
            if (fromKm < fromNearestKm) {
                fromNearestKm = fromKm;
                fromNearestIndex = i;
            }
        }
        return new Integer[]{fromNearestIndex + 1, toNearestIndex - 1};
    }


    /**
     * Builds the stop markers of one ride: the line's stations from the boarding station through
     * the alighting station, each with coordinates and a fresh metadata id. For stations s1 to s5,
     * boarding at s2 and alighting at s4 gives s2, s3, s4. The boarding station must be on the
     * line. If the alighting station is never met, the loop runs to the line's last station.
     */
    private ArrayList stopsBetween(TransitStop stop) {
        Long lineId = stop.getCodeAsLong();
        Integer index = indexOfNode(stop.stationId, lineId);
        ArrayList result = new ArrayList<StdClassFinalNode>();

        LineInfo line = store.getLine(lineId);
        while (index < line.stations.length) {

            Long nodeId = line.stations[index];

            StdClassFinalNode toAdd = new StdClassFinalNode();

            Double[] coords = store.getStationCoords(nodeId);
            toAdd.lat = coords[0];
            toAdd.lng = coords[1];

            toAdd.metadata = new StdClassMetaData();
            ((StdClassMetaData) toAdd.metadata).id = nextId++;

            result.add(toAdd);
            index++;
            // The check runs after the station is added, so the alighting station itself is
            // included.
            if (line.stations[index - 1].equals(stop.lineId)) break;
        }
        return result;
    }


    /**
     * Builds the single drawable path of one ride. Metro rides get one fixed colour. A bus line
     * reuses its stored colour or takes the next one in turn. The path holds the line's shape
     * points between the two nearest indices.
     */
    private StdClassForMetadata[] buildPathMetadata(TransitStop stop) {

        // The wrap happens before use, so after all 13 colours have been taken the next line gets
        // index 0 again.
        if (colorCursor >= this.routeColors.length) colorCursor = 0;

        Long lineId = stop.getCodeAsLong();
        Integer index = 0;
        Integer endIndex = 0;

        Integer[] indices = nearestIndices(stop.stationId, stop.lineId, stop.getCodeAsLong());
        index = indices[0];
        endIndex = indices[1];

        StdClassForMetadata[] finalPath = new StdClassForMetadata[1];
        finalPath[0] = new StdClassForMetadata();
        finalPath[0].metadata = new StdClassMetaData();

        if (stop.getCodeAsLong() > 1000000000000L) // Metro
            finalPath[0].metadata.strokeColor = "#9d7050";
        else {
            if (colorByLine.get(stop.getCodeAsLong()) != null) {
                finalPath[0].metadata.strokeColor = colorByLine.get(stop.getCodeAsLong())[0].toString();
                finalPath[0].metadata.colorIndex = (Integer) colorByLine.get(stop.getCodeAsLong())[1];
            } else {
                // The cursor moves past the colour taken, so the stored index is the cursor minus
                // one.
                finalPath[0].metadata.strokeColor = this.routeColors[this.colorCursor++];
                finalPath[0].metadata.colorIndex = this.colorCursor - 1;
                colorByLine.put(stop.getCodeAsLong(), new Object[]{this.routeColors[this.colorCursor - 1], this.colorCursor - 1});
            }
        }
        finalPath[0].metadata.id = nextId++;


        ArrayList<StdClassFinalNode> path = new ArrayList<StdClassFinalNode>();

        LineInfo line = store.getLine(lineId);
        // Copies shape points from index up to but not including endIndex. Nothing is copied when
        // endIndex is not above index.
        while (index < endIndex) {
            // shape points are stored as [lng, lat]
            Double lat = line.shape[index][1];
            Double lng = line.shape[index][0];
            StdClassFinalNode node = new StdClassFinalNode();

            node.lat = lat;
            node.lng = lng;
            node.metadata = new ArrayList<StdClassMetaData>();
            path.add(node);
            index++;
        }

        finalPath[0].path = path;
        return finalPath;
    }




    /**
     * Converts each route option into a list of legs. The walk to each boarding station is added
     * only when it exceeds 0.1 km, and it starts at the origin or the previous alighting station.
     * Each ride leg carries its drawn path, its stop markers and the number of stops passed. A
     * final walk to the destination follows, again only over 0.1 km. An option with no stops
     * becomes one walk leg from origin to destination. Walk distances are stored in metres (km x
     * 1000).
     */
    private void buildResult() {

        results = new ArrayList<Object>();
        for (RouteOption route : routeOptions) {
            TransitStop[] stops = route.stops;
            Double[] lastCoords = {origin.get("lat"), origin.get("lng")};
            ArrayList<Object> returnPart = new ArrayList<Object>();


            for (TransitStop stop : stops) {
                if (stop.stopCode.equals("neighbor")) continue;
                // Runs before the boarding station is read, because it may replace the ride's
                // boarding and alighting stations.
                fixTransfers(stop);
                // walk to the boarding station
                Long boardingId = stop.stationId;

                StationInfo boarding = store.getStation(boardingId);
                Double walkingDis = 999.9;
                walkingDis = haversineKm(
                        lastCoords,
                        store.getStationCoords(boardingId));
                if (walkingDis > 0.1) {
                    NodeReturn leg = new NodeReturn();

                    leg.section = new StdClassSection();
                    leg.section.type = "walk";
                    leg.section.distance = walkingDis * 1000;
                    StdClassFinalNode nodeToPut = new StdClassFinalNode();
                    if (useHashedIds) nodeToPut.unique_id = blankIfEmpty(boarding.hashId);
                    else nodeToPut.unique_id = boarding.uniqueId;
                    nodeToPut.lat = boarding.lat;
                    nodeToPut.lng = boarding.lng;
                    leg.end = nodeToPut;
                    leg.end_line = stop.stopCode;

                    leg.start = "مبدا";
                    leg.start_line = "مبدا";

                    returnPart.add(leg);
                }
                // ride from the boarding station to the alighting station
                Long alightingId = stop.lineId;
                // The next walk leg starts from this alighting station.
                lastCoords = store.getStationCoords(alightingId);

                NodeReturn leg = new NodeReturn();

                leg.section = new StdClassSection();
                leg.section.type = "bus";
                if (stop.getCodeAsLong() > 1000000000000L)
                    leg.section.type = "metro";



                LineInfo line = store.getLine(stop.getCodeAsLong());
                // BRT lines are named by type and stop name. Other lines have a fixed word removed
                // from the stop name and Persian digits turned into ASCII digits before being
                // joined to the line name. The type must have at least 3 characters.
                if (line.type.substring(0, 3).equals("BRT"))
                    leg.line_name = line.type + " \u0640 " + stop.name;
                else {
                    stop.name = stop.name.replace("خط", "");
                    stop.name = stop.name
                            .replace("۱", "1")
                            .replace("۲", "2")
                            .replace("۳", "3")
                            .replace("۴", "4")
                            .replace("۵", "5")
                            .replace("۶", "6")
                            .replace("۷", "7")
                            .replace("۸", "8")
                            .replace("۹", "9")
                            .replace("۰", "0");
                    leg.line_name = line.name + " - " + stop.name;
                }


                StationInfo alighting = store.getStation(alightingId);

                StdClassFinalNode nodeToPut = new StdClassFinalNode();
                if (useHashedIds) nodeToPut.unique_id = blankIfEmpty(alighting.hashId);
                else nodeToPut.unique_id = alighting.uniqueId;
                nodeToPut.lat = alighting.lat;
                nodeToPut.lng = alighting.lng;
                leg.end = nodeToPut;
                nodeToPut = new StdClassFinalNode();
                if (useHashedIds) nodeToPut.unique_id = blankIfEmpty(boarding.hashId);
                else nodeToPut.unique_id = boarding.uniqueId;
                nodeToPut.lat = boarding.lat;
                nodeToPut.lng = boarding.lng;

                leg.start = nodeToPut;
                StdClassPath2 partition = new StdClassPath2();
                leg.path = partition;
                partition.list = new ArrayList<StdClassForMetadata>(Arrays.asList(buildPathMetadata(stop)));
                leg.point = new StdClassPoint();
                leg.point.list = stopsBetween(stop);
                leg.point.icon = "bs.png";
                // The ride's first and last station positions are put at both ends of the drawn
                // shape. nearestIndices skipped the shape points nearest those stations, so these
                // end points take their place and the line reaches both markers.
                Double lastLat = ((StdClassFinalNode) leg.point.list.get(leg.point.list.size() - 1)).lat;
                StdClassFinalNode lastNode = new StdClassFinalNode();
                lastNode.lat = lastLat;
                lastNode.lng = (((StdClassFinalNode) leg.point.list.get(leg.point.list.size() - 1)).lng);

                partition.list.get(0).path.add(lastNode);
                Double firstLat = ((StdClassFinalNode) leg.point.list.get(0)).lat;
                StdClassFinalNode firstNode = new StdClassFinalNode();
                firstNode.lat = firstLat;
                firstNode.lng = (((StdClassFinalNode) leg.point.list.get(0)).lng);
                partition.list.get(0).path.add(0, firstNode);

                // Counts the stops after boarding; markers s2, s3, s4 give 2.
                leg.station_between =(leg.point.list.size() - 1);
                returnPart.add(leg);

            }

            if (stops.length == 0) {
                Double walkDistance = 999.9;
                walkDistance = haversineKm(
                        new Double[]{origin.get("lat"), origin.get("lng")},
                        new Double[]{destination.get("lat"), destination.get("lng")});

                NodeReturn leg = new NodeReturn();
                leg.section = new StdClassSection();
                leg.section.type = "walk";
                leg.section.distance = walkDistance * 1000;
                StdClassFinalNode nodeToPut = new StdClassFinalNode();
                // The walk-only leg carries the option cost in its end id, after a fixed label and
                // "---".
                nodeToPut.unique_id = "مقصد" + "---" + route.cost;
                nodeToPut.lat = destination.get("lat");
                nodeToPut.lng = destination.get("lng");
                leg.end = nodeToPut;
                leg.end_line = "";

                leg.start = "مبدا";
                leg.start_line = "مبدا";

                returnPart.add(leg);


            } else {

                // Ends after the last ride, since lastCoords now holds the final alighting
                // station.
                double finalDis = haversineKm(lastCoords, new Double[]{destination.get("lat"), destination.get("lng")});
                if (finalDis > 0.1) { //100 meters
                    NodeReturn leg = new NodeReturn();
                    Long alightingId = stops[stops.length - 1].lineId;
                    StationInfo alighting = store.getStation(alightingId);

                    leg.section = new StdClassSection();
                    leg.section.type = "walk";
                    leg.section.distance = finalDis * 1000;
                    StdClassFinalNode nodeToPut = new StdClassFinalNode();
                    if (useHashedIds) nodeToPut.unique_id = blankIfEmpty(alighting.hashId);
                    else nodeToPut.unique_id = alighting.uniqueId;
                    nodeToPut.lat = alighting.lat;
                    nodeToPut.lng = alighting.lng;
                    leg.start = nodeToPut;
                    leg.start_line = stops[stops.length - 1].stopCode;
                    leg.end = "مقصد";
                    leg.end_line = "مقصد";


                    returnPart.add(leg);
                }
            }


            returnPart.add("i hate ghazale");

            results.add(returnPart);
        }
    }


    /**
     * Asks the store for paths from every transit node near the origin to every transit node near
     * the destination. It keeps only paths at most one node longer than the shortest. Lengths 4, 5
     * and 6 keep the 4- and 5-node paths. With no paths at all, candidates stays empty and the
     * search yields nothing.
     */
    private void collectCandidates() {
        Integer minLength = 99;
        ArrayList<PathCandidate> longPaths = new ArrayList<PathCandidate>();
        candidates = new ArrayList<PathCandidate>();
        ArrayList<Integer> startNodes = store.getNearestTransits(origin.get("lat"), origin.get("lng"));
        ArrayList<Integer> endNodes = store.getNearestTransits(destination.get("lat"), destination.get("lng"));
        ArrayList<ArrayList<Integer>> flattenResult = null;
        PathCandidate candidate;
        Integer counter = 0;
        for (Integer startNode : startNodes) {
            for (Integer endNode : endNodes) {
                flattenResult = store.findPath(startNode, endNode);
                if (flattenResult == null) continue;
                for (ArrayList<Integer> path : flattenResult) {
                    int nodeCount = path.size();
                    minLength = (minLength > nodeCount) ? nodeCount : minLength;
                    candidate = new PathCandidate();
                    candidate.index = counter++;
                    candidate.nodes = path;
                    candidate.length = nodeCount;

                    longPaths.add(candidate);
                }
            }
        }
        // keep only paths at most one node longer than the shortest one
        for (PathCandidate path : longPaths) {
            if (path.length <= minLength + 1) this.candidates.add(path);
        }
    }

    /**
     * Returns its argument unchanged.
     */
    private Double identity(Double a) {
        return a;
    }

    /**
     * Calculates the great-circle distance between two points on earth.
     *
     * @param s1 first point coordinates as [lat, lng]
     * @param s2 second point coordinates as [lat, lng]
     * @return returns distance in KM.
     */
    private Double haversineKm(Double[] s1, Double[] s2) {
        Double lat1 = identity(s1[0]) * degToRad;
        Double lat2 = identity(s2[0]) * degToRad;
        Double lat12 = lat2 - lat1;
        Double lon12 = (identity(s2[1]) - identity(s1[1])) * degToRad;
        Double result = Math.sin(lat12 / 2.0) * Math.sin(lat12 / 2.0) +
                Math.sin(lon12 / 2.0) * Math.sin(lon12 / 2.0) *
                        Math.cos(lat1) * Math.cos(lat2);
        // atan2 of sqrt(a) and sqrt(1 - a) is half the central angle; 12742 km is twice the mean
        // Earth radius of 6371 km, so the result is the arc length in km.
        result = Math.atan2(Math.sqrt(result), Math.sqrt(1 - result)) * 12742;
        return result;
    }


    /**
     * Best-first search over partial routes, ordered by cost in minutes. Every candidate path is
     * seeded with its first-step expansions. The cheapest route is popped and either finished,
     * once its position reaches the path's last node, or expanded one node further. Each expansion
     * moves position forward, so the queue empties once every branch reaches the end of its path.
     * Finished routes are keyed by routeKey: an identical route found later replaces the stored
     * option but keeps its place in the LinkedHashMap order.
     */
    private ArrayList<RouteOption> searchRoutes() {
        ArrayList<TransitRoute> nextRoutes;
        Map<String, RouteOption> newRouteOptions = new LinkedHashMap<String, RouteOption>();
        TransitRoute current;
        PriorityQueue<TransitRoute> routes = new PriorityQueue(10, new Comparator() {

            @Override
            public int compare(Object o, Object o1) {
                return compareHeuristic((TransitRoute) o, (TransitRoute) o1);
            }

            public int compareHeuristic(TransitRoute a, TransitRoute b) {
                return Double.compare(a.priority, b.priority);
            }
        });


        for (int candId = 0; candId < candidates.size(); candId++) {
            nextRoutes = expand(candId, 0);
            for (TransitRoute nextRoute : nextRoutes) {
                nextRoute.routeId = candId;
                nextRoute.priority = nextRoute.cost;
                routes.add(nextRoute);
            }
        }

        while (!routes.isEmpty()) {
            current = routes.remove();
            // A finished route has its last ride end at the line's station nearest the
            // destination, and its cost includes the walk from there.
            if (current.position + 1 >= candidates.get(current.candidateIndex).nodes.size()) {
                System.out.println(String.format("%d indexTr+1: %d   COUNT: %.12f", current.candidateIndex, current.position + 1, current.cost));
                Long targetStation = current.stops.get(current.stops.size() - 1).getCodeAsLong();
                Long walkStation = nearestNode(targetStation, destination);
                // toArray copies references, so changing the last stop's lineId changes the same
                // TransitStop that current holds.
                TransitStop[] route = current.stops.toArray(new TransitStop[0]);
                route[current.stops.size() - 1].lineId = walkStation;
                RouteOption option = new RouteOption();
                option.id = current.routeId;
                option.stops = route;
                StdClassWalk destinationCoords = new StdClassWalk();
                destinationCoords.lat = destination.get("lat");
                destinationCoords.lng = destination.get("lng");
                option.cost = current.cost + walkCost(destinationCoords, walkStation);
                newRouteOptions.put(routeKey(route), option);
                continue;
            }
            nextRoutes = expand(current.candidateIndex, current.position, current);
            for (TransitRoute nextRoute : nextRoutes) {
                nextRoute.routeId = current.routeId;
                nextRoute.priority = nextRoute.cost;
                routes.add(nextRoute);
            }
        }

        ArrayList<RouteOption> uniqueOptions = new ArrayList<RouteOption>(newRouteOptions.values());
        return uniqueOptions;
    }

    /**
     * Concatenates every stop's fields after a "*", so two routes get the same key only when all
     * their stop fields match.
     */
    private String routeKey(TransitStop[] stops) {
        String result = "";
        for (TransitStop stop : stops) {
            result = result + "*" + stop.stationId + "|" + stop.lineId + "|"
                    + stop.stopCode + "|" + stop.mode + "|" + stop.name;
        }
        return result;
    }

    /**
     * Starts a fresh expansion with no previous route, so each line boards at its station nearest
     * the origin.
     */
    private ArrayList<TransitRoute> expand(Integer candidateIndex, Integer position) {
        return expand(candidateIndex, position, null);
    }

    /**
     * Returns the partial routes that move from node position to position + 1 of candidate
     * candidateIndex. Without a previous route, each line boards at its station nearest the
     * origin. With one, the route either transfers to the next line or, for a walk hop, continues
     * from a fresh expansion at position + 1.
     */
    private ArrayList<TransitRoute> expand(Integer candidateIndex, Integer position, TransitRoute prev) {
        ArrayList<TransitRoute> newRoutes = new ArrayList<TransitRoute>();
        // A path with fewer than two nodes has no hop to expand.
        if (candidates.get(candidateIndex).nodes.size() < 2) return newRoutes;
        Integer curNodeId = candidates.get(candidateIndex).nodes.get(position);
        Integer nextNodeId = candidates.get(candidateIndex).nodes.get(position + 1);
        // Holds line ids as Long values and one "neighbor" string per walkable connection.
        ArrayList<Object> hops = nextHops(curNodeId, nextNodeId);
        // choosing next route: either a new route if there was no prev or a continuation
        // of the prev route
        if (position != 0 && prev != null) {
            for (Object hop : hops) {
                if (hop.equals("neighbor")) {
                    // last hop is a walk: finish the route on the nearest station to the destination
                    if (prev.position + 2 >= candidates.get(prev.candidateIndex).nodes.size()) {
                        TransitRoute copy = (TransitRoute) deepCopy(prev);
                        Long targetLineId = prev.stops.get(prev.stops.size() - 1).getCodeAsLong();
                        Long walkStation = nearestNode(targetLineId, destination);
                        copy.stops.get(prev.stops.size() - 1).lineId = walkStation;
                        copy.position++;
                        newRoutes.clear();
                        newRoutes.add(copy);
                        continue;

                    }

                    // A walk in the middle of the path: rides starting one node later are built
                    // fresh, then joined to prev at the closest pair of stations between the two
                    // lines.
                    ArrayList<TransitRoute> continuations = expand(candidateIndex, position + 1);
                    for (TransitRoute route : continuations) {
                        Long[] near = bestConnection(prev.lineId, route.lineId, prev.toNode, route.fromNode);
                        Long preLine = near[0];
                        Long nextStation = near[1];

                        LineInfo nextLine = store.getLine(route.lineId);
                        if (this.useHashedIds)
                            if (!nextLine.type.equals("metro"))
                                nextLine.label = nextLine.hashedLabel;
                        TransitStop nStop = new TransitStop(nextStation, null, route.lineId.toString(), nextLine.label);
                        // The copy keeps prev's stop list unchanged for the other hops in this
                        // loop that still extend prev.
                        ArrayList<TransitStop> transitStops = (ArrayList<TransitStop>)
                                deepCopy(prev.stops);
                        transitStops.get(transitStops.size() - 1).lineId = preLine;
                        transitStops.add(nStop);
                        Double prevCost = prev.cost;
                        StdClassWalk linePointWithCoords = new StdClassWalk();
                        Double[] linePointCoords = store.getStationCoords(preLine); // we move from here
                        linePointWithCoords.lat = linePointCoords[0];
                        linePointWithCoords.lng = linePointCoords[1];
                        // The fresh route started at position + 1, so its ride ends at node
                        // position + 2.
                        route.cost = prevCost + edgeCost(linePointWithCoords, nextStation, candidates.get(candidateIndex).nodes.get(position + 2), route.lineId);
                        route.stationId = nextStation;
                        route.stops = transitStops;
                        newRoutes.add(route);

                    }
                } else {
                    // A direct transfer at curNodeId: candidate stations of both lines around this
                    // node are weighed by bestConnection, which picks where to leave the old line
                    // and board the new one.
                    Long lineId = Long.parseLong(hop.toString());
                    Long[][][] nearStations = neighborsOnLine(prev.stops.get(prev.stops.size() - 1).getCodeAsLong(), lineId, curNodeId);
                    Long[] near = bestConnection(nearStations[0], nearStations[1]);
                    Long nextStation = near[1];
                    Long preLine = near[0];
                    LineInfo nextLine = store.getLine(lineId);
                    if (this.useHashedIds)
                        if (!nextLine.type.equals("metro"))
                            nextLine.label = nextLine.hashedLabel;
                    Double prevCost = prev.cost;
                    StdClassWalk linePointWithCoords = new StdClassWalk();
                    if (preLine != null) {
                        Double[] linePointCoords = store.getStationCoords(preLine); // we move from here
                        linePointWithCoords.lat = linePointCoords[0];
                        linePointWithCoords.lng = linePointCoords[1];
                    }

                    // Cost adds the walk from the old line's alighting station plus the new ride
                    // as far as node position + 1.
                    Double cost = prevCost + edgeCost(linePointWithCoords, nextStation, candidates.get(candidateIndex).nodes.get(position + 1), lineId);
                    TransitRoute nRoute = new TransitRoute(
                            lineId, nextStation, curNodeId,
                            candidates.get(candidateIndex).nodes.get(position + 1), candidateIndex, position + 1, cost, prev.stops);
                    // The previous ride now ends at the chosen transfer station.
                    nRoute.stops.get(nRoute.stops.size() - 1).lineId = preLine;
                    TransitStop nStop = new TransitStop(nextStation, null, lineId.toString(), nextLine.label);
                    nRoute.stops.add(nStop);
                    newRoutes.add(nRoute);

                }
            }
        } else {
            // First step of a path: each line starts at its station nearest the origin, and the
            // cost is the walk from the origin plus the ride to node position + 1.
            for (Object hop : hops) {
                if (hop.equals("neighbor")) {

                    // A walk hop as the first step is skipped by expanding from position + 1, but
                    // only when at least two nodes remain after position.
                    if (position + 2 < candidates.get(candidateIndex).nodes.size())
                        newRoutes.addAll(expand(candidateIndex, position + 1));

                    continue;
                }

                Long lineId = Long.valueOf(hop.toString());
                LineInfo nextLine = store.getLine(lineId);
                if (this.useHashedIds)
                    if (!nextLine.type.equals("metro"))
                        nextLine.label = nextLine.hashedLabel;
                Long nextStation = nearestNode(lineId, origin);
                TransitStop nStop = new TransitStop(nextStation, null, hop.toString(), nextLine.label);
                StdClassWalk originCoord = new StdClassWalk();
                originCoord.lat = origin.get("lat");
                originCoord.lng = origin.get("lng");

                // A walk hop as the first step contributes nothing of its own; the ride after it
                // is costed from the origin.
                Double cost = edgeCost(originCoord, nextStation,
                        candidates.get(candidateIndex).nodes.get(position + 1), lineId);
                TransitRoute nRoute = new TransitRoute(lineId, nextStation, curNodeId, candidates.get(candidateIndex).nodes.get(position + 1), candidateIndex,
                        (position + 1), cost, new ArrayList<TransitStop>(Collections.singletonList(nStop)));
                newRoutes.add(nRoute);
            }
        }
        return newRoutes;
    }

    /**
     * Walking minutes only: with no line, edgeCost adds neither the per-ride constant nor ride
     * time.
     */
    private Double walkCost(StdClassWalk from, Long stationId) {
        return edgeCost(from, stationId, null, null);
    }

    /**
     * Cost in minutes of walking from the point from to station stationId and, when transitId
     * is given, riding that line to the station of nextNodeId.
     */
    private Double edgeCost(StdClassWalk from, Long stationId, Integer nextNodeId, Long transitId) {
        LineInfo line = store.getLine(transitId);
        Long nextStationId = null;
        if (nextNodeId != null) {
            nextStationId = store.findFirstStation(nextNodeId, transitId);
        }

        Double cost = 0.0;
        Double speed = defaultSpeed;
        // Line ids above this threshold are treated as metro, as in removeReversed and
        // buildResult.
        if (transitId != null && transitId > 1000000000000L) speed = metroSpeed;
        else if (transitId != null && line.type.substring(0, 3).equals("BRT")) speed = brtSpeed;
        // Row gap between boarding and next station, weighted; rows 3 and 9 add 6 x 0.5 = 3
        // minutes.
        if (nextStationId != null) {
            Long gapStart = linkTime(stationId, transitId);
            Long gapEnd = linkTime(nextStationId, transitId);
            Long travelGap = gapEnd - gapStart;
            cost += travelGap * stopCostFactor;

        }

        // A flat amount per ride: maxStops (7) minutes.
        if (transitId != null) cost += maxStops;

        Double[] linePointCoords = (from != null && from.lat != null ? new Double[]{from.lat, from.lng} : new Double[]{0.0, 0.0});
        Double dist = haversineKm(store.getStationCoords(stationId), linePointCoords);
        cost += dist / this.walkSpeed * 60; // walking time in minutes
        // Ride time from shape length; 7 km by bus at 35 km/h adds 12 minutes. With a 0.35 km walk
        // (6 minutes), a 3-minute gap and the flat 7, the total is 28.
        if (transitId != null) {
            Double lineLength = pathLength(transitId, stationId, nextStationId);
            Double transitTime = lineLength / speed;
            cost += transitTime * 60;
        }

        return cost;
    }

    /**
     * Length in km of the line's shape between the shape points nearest the two stations, in
     * either order. Nearest indices 8 and 3 sum the five segments from point 3 to point 8, and
     * equal indices give 0.
     */
    private Double pathLength(Long lineId, Long fromStation, Long toStation) {
        Double fromNearestKm = 99999.0;
        Double toNearestKm = 99999.0;
        Integer fromNearestIndex = -1;
        Integer toNearestIndex = -1;
        Double[] fromCoords = store.getStationCoords(fromStation);
        Double[] toCoords = store.getStationCoords(toStation);
        LineInfo line = store.getLine(lineId);

        for (int i = 0; i < line.shape.length; i++) {
            Double[] shapePoint = line.shape[i];
            Double fromKm = haversineKm(fromCoords, new Double[]{shapePoint[1], shapePoint[0]});
            Double toKm = haversineKm(toCoords, new Double[]{shapePoint[1], shapePoint[0]});
            if (toKm < toNearestKm) {
                toNearestKm = toKm;
                toNearestIndex = i;
            }
            if (fromKm < fromNearestKm) {
                fromNearestKm = fromKm;
                fromNearestIndex = i;
            }

        }
        Double result = 0.0;
        if (toNearestIndex < fromNearestIndex) {
            // swap
            toNearestIndex = fromNearestIndex + toNearestIndex;
            fromNearestIndex = toNearestIndex - fromNearestIndex;
            toNearestIndex = toNearestIndex - fromNearestIndex;
        }
        for (int i = fromNearestIndex; i < toNearestIndex; i++) {
            Double segmentKm = haversineKm(new Double[]{line.shape[i][1], line.shape[i][0]}, new Double[]{line.shape[i + 1][1], line.shape[i + 1][0]});
            result += segmentKm;
        }
        return result;
    }

    /**
     * Row of the station on the line, or -1 when either id is null or the store has no row.
     */
    private Long linkTime(Long stationId, Long lineId) {
        if (stationId == null || lineId == null) return -1L;
        Long row = store.getStationRow(stationId, lineId);
        if (row != null) return row;
        return -1L;
    }


    /**
     * Entries are {station, row} in line order. from2cost grows with each step along the old line
     * (distance times row difference), and to2cost grows toward the start of the new line. A
     * pair's score is the walk between its stations plus gapWeight times both sums. For from costs
     * {0, 1}, to costs {2, 0} and a 0.3 km walk between from[0] and to[1], that pair scores 0.3.
     * The returned pair is {old line station, new line station}.
     */
    private Long[] bestConnection(Long[][] from, Long[][] to) {
        double[] from2cost = new double[from.length];
        from2cost[0] = 0;
        for (int i = 1; i < from.length; i++) {
            Long from_diff = from[i][1] - from[i - 1][1];
            Double des = haversineKm(store.getStationCoords(from[i][0]), store.getStationCoords(from[i - 1][0]));
            des *= from_diff;
            from2cost[i] = from2cost[i - 1] + des;
        }
        int len = to.length;
        double[] to2cost = new double[len];
        to2cost[len - 1] = 0;
        for (int i = len - 2; i >= 0; i--) {
            double des = haversineKm(store.getStationCoords(to[i][0]), store.getStationCoords(to[i + 1][0]));
            to2cost[i] = to2cost[i + 1] + des;
        }
        double best = 99999.0, minFrom = -1, minTo = -1;
        int indexTo = 0;
        for (double listTo : to2cost) {
            int indexFrom = 0;
            for (double listFrom : from2cost) {
                double dis = haversineKm(store.getStationCoords(to[indexTo][0]), store.getStationCoords(from[indexFrom][0]));
                double dis2 = (listTo + listFrom);

                double minDis = dis + gapWeight * dis2;
                if (minDis < best) {
                    minTo = indexTo;
                    minFrom = indexFrom;
                    best = minDis;
                }

                indexFrom++;
            }
            indexTo++;
        }

        return new Long[]{from[(int) minFrom][0], to[(int) minTo][0]};
    }

    /**
     * Picks, among the stations each line has at its node, the closest pair by straight-line
     * distance; the first pair found wins ties, and {-1, -1} is returned when either list is
     * empty.
     */
    private Long[] bestConnection(Long fromLine, Long toLine, Integer fromNode, Integer toNode) {
        ArrayList<Long> fromStations = store.getLineStations(fromNode, fromLine);
        ArrayList<Long> toStations = store.getLineStations(toNode, toLine);
        double best = 9999999;
        Long[] bestIndices = {-1L, -1L};
        for (Long i : fromStations) {
            Double[] fromCoords = store.getStationCoords(i);
            for (Long j : toStations) {
                Double dist = haversineKm(fromCoords, store.getStationCoords(j));
                if (dist < best) {
                    bestIndices = new Long[]{i, j};
                    best = dist;
                }
            }
        }
        return bestIndices;
    }

    /**
     * Collects the stations of both lines at the transfer node, plus one neighbouring
     * station before and after them on each line.
     */
    private Long[][][] neighborsOnLine(Long curLine, Long nextLine, Integer hereStation) {
        Long sequence, curStation = null, minA = 9999L, maxI = -1L, nextStation = null, minB = 9999L, maxJ = -1L;
        ArrayList<Long[]> curCan = new ArrayList<Long[]>();
        ArrayList<Long[]> nextCan = new ArrayList<Long[]>();
        ArrayList<NodeLink> nodes = store.getNodeLinks(hereStation, curLine, nextLine);
        // Keeps the smallest and largest sequence seen on each line.
        for (NodeLink link : nodes) {
            if (link.lineId.equals(curLine)) {
                sequence = link.sequence;
                curStation = link.stationId;
                curCan.add(new Long[]{curStation, sequence});
                if (sequence > maxI) maxI = sequence;
                if (sequence < minA) minA = sequence;
            } else if (link.lineId.equals(nextLine)) {
                sequence = link.sequence;
                nextStation = link.stationId;
                nextCan.add(new Long[]{nextStation, sequence});
                if (sequence > maxJ) maxJ = sequence;
                if (sequence < minB) minB = sequence;
            }
        }

        // Sequences are treated as 1-based positions in the stations array. With current-line
        // sequences 5 and 6, maxI becomes 5 and stations[6] is added with sequence 7. minA becomes
        // 4 and stations[3] is added first with sequence 4.
        maxI--;
        minA--;
        maxJ--;
        minB--;
        LineInfo curInfo = store.getLine(curLine);
        LineInfo nextInfo = store.getLine(nextLine);

        if (maxI >= 0 && maxI + 1 < curInfo.stations.length) {
            curCan.add(new Long[]{curInfo.stations[(int) (maxI + 1)], maxI + 1 + 1L});
        }
        if (maxJ >= 0 && maxJ + 1 < nextInfo.stations.length) {
            nextCan.add(new Long[]{nextInfo.stations[(int) (maxJ + 1)], maxJ + 1 + 1L});
        }
        // A station before the first one is added only when the smallest sequence is at least 2.
        // When the array is too short, a null station with that sequence is added instead.
        if (minB > 0) {
            if (nextInfo.stations.length > minB) {
                nextCan.add(0, new Long[]{nextInfo.stations[(int) (minB - 1)], minB});
            } else {
                nextCan.add(0, new Long[]{null, minB});

            }
        }


        if (minA > 0) {
            if (curInfo.stations.length > minA) {
                curCan.add(0, new Long[]{curInfo.stations[(int) (minA - 1)], minA});
            } else {
                curCan.add(0, new Long[]{null, minA});

            }
        }


        return new Long[][][]{curCan.toArray(new Long[0][0]), nextCan.toArray(new Long[0][0])};
    }

    /**
     * True when node a appears in the line's node list before node b. For nodes [3, 7, 9], (7, 9)
     * is true but (9, 7) stops at 7 and gives false. A line the store does not return gives false.
     */
    private boolean linePassesBetween(Long lineId, Integer a, Integer b) {
        boolean passes = false;
        LineInfo info = store.getLine(lineId);
        if (info != null) {
            for (Integer nid : info.nodes)
                if (nid.equals(a))
                    passes = true;
                else if (nid.equals(b)) {
                    break;
                }
        }
        return passes;
    }


    /**
     * Returns the line ids that go from node a to node b, plus one "neighbor" entry
     * for each walkable neighbour connection.
     */
    private ArrayList<Object> nextHops(Integer a, Integer b) {
        ArrayList<Object> hops = new ArrayList<Object>();
        ArrayList<Long> lineIds = store.getCommonLines(a, b);
        for (Long lineId : lineIds) {
            LineInfo lineInfo = store.getLine(lineId);
            // Lines missing a name, description, shape or stations are skipped. A line the store
            // does not return at all falls through to linePassesBetween, which rejects it.
            if (lineInfo != null && (lineInfo.name == null || lineInfo.description == null
                    || lineInfo.shape == null || lineInfo.stations == null)) {
                continue;
            }
            if (linePassesBetween(lineId, a, b)) {
                hops.add(lineId);
            }
        }
        // One entry per neighbour returned, so several neighbours yield repeated "neighbor" hops,
        // and expand handles each one.
        for (long neighborId : store.getNeighbors(a, b)) {
            hops.add("neighbor");
        }
        return hops;
    }

    /**
     * The line's station closest to the target point, or -1 when the line has no stations.
     */
    private Long nearestNode(Long lineId, Map<String, Double> target) {
        Long nearest = -1L;

        LineInfo targetRoute = store.getLine(lineId);
        Double nearestKm = 999999.0;
        for (Long targetStation : targetRoute.stations) {
            Double[] coords = store.getStationCoords(targetStation);
            if (coords[0].equals(0) || coords[1].equals(0)) continue;
            double km = haversineKm(coords, new Double[]{target.get("lat"), target.get("lng")});
            if (km < nearestKm) {
                nearestKm = km;
                nearest = targetStation;
            }
        }
        return nearest;
    }


    /**
     * Union in first-seen order: all of first, then the new entries of second, with duplicates
     * removed.
     */
    private Integer[] unionIds(Integer[] first, Integer[] second) {
        Set<Integer> union = new LinkedHashSet<>(Arrays.asList(first));
        union.addAll(Arrays.asList(second));
        return union.toArray(new Integer[0]);
    }

    /**
     * Copies through Java serialization, so everything reachable from o must be Serializable. On
     * any I/O or class error it prints the stack trace and returns null.
     */
    public static Object deepCopy(Object o) {
        Object copy = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(o);
            out.flush();
            out.close();
            copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return copy;
    }

    /**
     * Orders route options by ascending cost; equal costs compare as 0, so Collections.sort keeps
     * their existing order.
     */
    private class CostComparator implements Comparator<RouteOption> {
        @Override
        public int compare(RouteOption o1, RouteOption o2) {
            return compareCost(o1, o2);
        }

        public int compareCost(RouteOption a, RouteOption b) {
            return (a.cost.equals(b.cost)) ? 0 :
                    (a.cost.doubleValue() > b.cost.doubleValue()) ? 1 : -1;
        }
    }

}
