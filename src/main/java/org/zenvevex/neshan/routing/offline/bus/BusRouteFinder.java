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
 * Finds bus and metro routes between two points from the TransitDatabase, prunes them and returns
 * each one as a list of walk and ride sections. All search state lives in fields, so one instance
 * must not run two searches at once.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BusRouteFinder {
    private static final String TAG = "BusRouteFinder";

    /**
     * Degrees to radians (pi / 180). For example, 35 degrees times 0.0174533 is about 0.6109 rad.
     */
    public Double degToRad = 0.017453292519943;
    public Double transferPenalty = 0.65;
    public Double maxWalkKm = 15.0; //15
    /**
     * Added once per ride leg as a flat cost in minutes inside edgeCost, so every boarding costs 7
     * minutes on top of walking and riding time.
     */
    public Double maxStops = 7.0; //7
    /**
     * Multiplies the difference between the store rows of the boarding and alighting stations.
     * Rows 10 and 16 give 6 * 0.5 = 3 minutes.
     */
    public Double stopCostFactor = 0.5; //0.5
    /**
     * Walking speed in km/h. A 1.4 km walk costs 1.4 / 3.5 * 60 = 24 minutes.
     */
    public Double walkSpeed = 3.5;
    /**
     * Weight of the distance travelled along both lines when bestConnection picks a transfer pair.
     * The direct transfer distance counts in full.
     */
    public Double gapWeight = 0.25; //0.25
    public Double maxSearchDepth = 4.0; //4
    /**
     * Ride speeds in km/h. Metro applies to line ids above 1000000000000 and BRT to line types
     * starting with "BRT". A 7 km bus ride costs 7 / 35 * 60 = 12 minutes.
     */
    public Double defaultSpeed = 35.0;
    public Double brtSpeed = 45.0;
    public Double metroSpeed = 60.0;

    /**
     * Palette handed out in turn to bus lines. The cursor wraps to 0 after the 13th colour.
     */
    private String[] routeColors = {"#ea1300", "#06009d", "#4cce6a", "#4DF0E8", "#D900FF", "#2600FF", "#EAFF00", "#FFA200",
            "#5C0101", "#0A015C", "#085C01", "#4B8273","#717D01"};

    private Map<String, Double> origin;
    private Map<String, Double> destination;
    private ArrayList<RouteOption> routeOptions;
    private ArrayList<Object> results;


    /**
     * Running id for path and point metadata. It is only ever incremented, so ids keep growing
     * across calls on the same instance.
     */
    private int nextId = 0;
    private Integer colorCursor = 0;
    /**
     * Line id to {colour, palette index}, so that a line seen again can reuse its colour.
     */
    private Map<Long, Object[]> colorByLine = new HashMap<Long, Object[]>();
    private ArrayList<PathCandidate> candidates;
    /**
     * When true, station ids come from hashId (an empty one becomes a single space) and non-metro
     * lines show hashedLabel.
     */
    private boolean useHashedIds;
    TransitDatabase store;

    public BusRouteFinder(Context mContext) {
        store = new TransitDatabase(mContext);
    }

    /**
     * Runs the pipeline in a fixed order, because each step reads the fields set by the one before
     * it. Each element of the returned list is one route's list of sections.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public ArrayList<Object> startRouting(double origLat, double origLon, double destLat, double destLon) {
        // Every later step reads these points through the keys "lat" and "lng" only.
        Map<String, Double>  o = new HashMap<String, Double>() ;
        o.put("lat",origLat);
        o.put("lng",origLon);

        Map<String, Double> d = new HashMap<String, Double>() ;
        d.put("lat",destLat);
        d.put("lng",destLon);


        setEndpoints(o, d);
        collectCandidates();
        Log.d(TAG, "startRouting: "+candidates);
        routeOptions = searchRoutes();
        Log.d(TAG, "startRouting: "+routeOptions);

        // Reversed routes are dropped before pruneRoutes, so their costs cannot lower the cost
        // limits used there.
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
     * Turns an empty string into a single space. A null argument throws.
     */
    public String blankIfEmpty(String s) {
        return (s.length() <= 0) ? " " : s;
    }

    /**
     * Adds a direct walking option with id -2 and no stops, then removes options whose stop-code
     * sequence repeats an earlier one. It keeps routes within cost limits relative to the cheapest
     * option. Walk-only options always end up last.
     */
    private ArrayList<RouteOption> pruneRoutes() {
        // first remove routes with identical stop codes
        ArrayList<RouteOption> newRouteOptions = new ArrayList<RouteOption>();
        Map<Integer, RouteOption> overlappingRouteOptions = new HashMap<Integer, RouteOption>();
        // Starting value above any real cost, so the first option always lowers it.
        Double lowestCost = 999999999999.0;
        // add a direct walking route between origin and destination
        Double walkCost = haversineKm(new Double[]{origin.get("lat"), origin.get("lng")}, new Double[]{destination.get("lat"), destination.get("lng")})
                / walkSpeed * 60;
        RouteOption direct = new RouteOption();
        direct.id = -2;
        direct.stops = new TransitStop[0];
        direct.cost = walkCost;
        // The walk is added before the minimum is taken, so a short walk tightens every limit. For
        // a 2 km walk the cost is 2 / 3.5 * 60, about 34.3 minutes.
        routeOptions.add(direct);
        
        for (RouteOption rr : routeOptions) {
            lowestCost = (rr.cost < lowestCost) ? rr.cost : lowestCost;
        }

        // With a lowest cost of 40 the limits are 52 (detour), 60 (cumulative) and 48 (first
        // pass).
        Double lenientDetourLimit = lowestCost * 1.3;
        Double lenientCumulativeLimit = lowestCost * 1.5;
        Double overlappingLimit = lowestCost * 1.2;

        Map<Integer, Object> nonOverlappingIds = new HashMap<Integer, Object>();
        String ids = "";


        ArrayList<RouteOption> tempList = new ArrayList<RouteOption>();
        Map<String, String> M = new HashMap<String, String>();
        // The first option with a given sequence of stop codes wins. Later duplicates are dropped
        // whatever their cost.
        for (RouteOption r : routeOptions) {
            ids = "";

            for (TransitStop s : r.stops) {
                ids += s.stopCode + "**";
            }

            if (M.get(ids) == null) {
                M.put(ids, "yes");
                tempList.add(r);
            }
        }

        routeOptions = tempList;


        // First pass: options with no stop whose stationId equals its lineId and whose cost is
        // within 1.2 times the lowest.
        for (RouteOption rr : routeOptions) {
            boolean overlapping = false;
            for (TransitStop stp : rr.stops) {
                if (stp.stationId != null && stp.stationId.equals(stp.lineId)) {
                    overlapping = true;
                    break;
                }
            }

            if (overlapping == false && rr.cost <= overlappingLimit) {
                newRouteOptions.add(rr);
                nonOverlappingIds.put(rr.id, 1);
            }


        }


        // Second pass: remaining options within 1.5 times the lowest. An option that overlaps an
        // already kept candidate path must also be within 1.3 times the lowest.
        for (RouteOption rr : routeOptions) {

            boolean overlapping = false;
            for (TransitStop stp : rr.stops) {
                if (stp.stationId != null && stp.stationId.equals(stp.lineId)) {
                    overlapping = true;
                    break;
                }
            }
            if (overlapping == true) continue;

            if (nonOverlappingIds.containsKey(rr.id) && nonOverlappingIds.get(rr.id).equals(1)) continue;

            if (rr.cost > lenientCumulativeLimit) continue;

            if (overlapsPath(rr.id, nonOverlappingIds.keySet().toArray(new Integer[0]),
                    overlappingRouteOptions.keySet().toArray(new Integer[0])) &&
                    rr.cost > lenientDetourLimit) continue;

            // Only the cheapest option per id survives the second pass.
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
        if (newRouteOptions.size() > 7) newRouteOptions = new ArrayList<RouteOption>(newRouteOptions.subList(0, 7));
        // First-pass options come before second-pass ones regardless of cost. Each group is sorted
        // on its own.
        newRouteOptions.addAll(arr);

        ArrayList<RouteOption> list = new ArrayList<RouteOption>();
        ArrayList<RouteOption> directRouts = new ArrayList<RouteOption>();

        // Moves walk-only options to the end and keeps the relative order of the rest.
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
     * Joins stop codes, skipping leftBoundary entries at the start and rightBoundary at the end,
     * each followed by "*". For codes A, B, C with (1, 0) the result is "B*C*".
     */
    private String joinLineIds(RouteOption r, Integer leftBoundary, Integer rightBoundary) {
        String result = "";
        for (int i = leftBoundary; i < r.stops.length - rightBoundary; i++) {
            result += r.stops[i].stopCode + "*";
        }
        return result;
    }

    /**
     * Absolute difference of the first two values getStationRows returns, with missing ones
     * counted as 0. [7, 4] gives 3, [5] gives 5, and an empty list gives 0.
     */
    private Long timeBetween(Long lineId, Long stationId, Long targetLineId) {
        Long t1 = 0L;
        Long t2 = 0L;
        ArrayList<Long> rows = store.getStationRows(lineId, stationId, targetLineId);
        if (rows.size() > 0) t1 = rows.get(0);
        if (rows.size() > 1) t2 = rows.get(1);
        return Math.abs(t1 - t2);

    }

    /**
     * Keeps options in order. Each kept option stores its full stop-code key with value 1. Because
     * every stored value is 1, an option is dropped exactly when its key without the first stop
     * matches an earlier kept option's full key.
     */
    private ArrayList<RouteOption> filterRedundant() {
        Map<String, Integer> M = new HashMap<String, Integer>(); // check for previously hashed
        ArrayList<RouteOption> list = new ArrayList<RouteOption>();

        for (RouteOption r : routeOptions) {
            String first = "0";
            String last = "0";
            String firstAndLast = "0";

            Integer numFinalAlighting = 0;

            // Is -1 for a walk-only option. The length check on the next condition keeps the index
            // from being used in that case.
            int finalAltStops = r.stops.length - 1;

            if (r.stops.length > 0 && timeBetween(r.stops[0].stationId, r.stops[0].lineId, r.stops[0].getCodeAsLong()).equals(1L)) {
                numFinalAlighting++;
                first = joinLineIds(r, 1, 0);

            }

            if (finalAltStops >= 0 && r.stops.length > finalAltStops &&
                    timeBetween(r.stops[finalAltStops].stationId, r.stops[finalAltStops].lineId, r.stops[finalAltStops].getCodeAsLong()).equals(1L)) {
                numFinalAlighting++;
                last = joinLineIds(r, 0, 1);

            }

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
     * True when the candidate path of pathId has the same node count as any kept candidate and
     * matches it closely at inner positions. Negative ids, such as the direct walk, never overlap.
     * An id already among the kept ids matches itself, so further options of that candidate must
     * pass the detour limit.
     */
    private boolean overlapsPath(int pathId, Integer[] nonOverlappingIds, Integer[] overlappingIds) {
        // Keeps the order of the first array and adds only new ids from the second.
        Integer[] intersectionIds = unionIds(nonOverlappingIds, overlappingIds);

        if (pathId < 0) return false;

        for (Integer o : intersectionIds) {
            if (o < 0) continue;
            PathCandidate v1 = candidates.get(pathId);
            PathCandidate v2 = candidates.get(o);

            //path length must be the same!
            if (!v1.length.equals(v2.length)) continue;
            int commonStates = 0;
            //except last and first
            for (int r = 1; r < v2.nodes.size() - 1; r++) {
                if (v2.nodes.get(r).equals(v1.nodes.get(r))) {

                    commonStates++;
                }
            }
            int fatherPathStates = candidates.get(o).nodes.size() - 2;

            // With 6 nodes there are 4 inner ones, and 3 matches count as overlap. Paths with at
            // most 4 nodes overlap whenever the lengths are equal.
            if (fatherPathStates <= 2 || commonStates >= fatherPathStates - 1) return true;

        }
        return false;
    }

    /**
     * Position of the station in the line's station list, or -1 when absent.
     */
    private Integer indexOfNode(Long targetNode, Long lineId) {
        LineInfo l = store.getLine(lineId);
        for (int i = 0; i < l.stations.length; i++) {
            if (targetNode.equals(l.stations[i])) return i;
        }
        return -1;
    }

    /**
     * Drops options that have any bus ride whose boarding row on the line is greater than its
     * alighting row. Walk stops ("neighbor") and metro lines are not checked.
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
     * Rewrites the stop's boarding station (stationId) and alighting station (lineId) in place. An
     * end counts as "ok" when its row differs by exactly 1 from the row of the nearest other
     * station on the line. Changes are made only when all four rows are known (not -1).
     */
    private void fixTransfers(TransitStop stop) {
        Double nd1 = 999999.0;
        Long nst1 = -1L;
        Double nd2 = 999999.0;
        Long nst2 = -1L;

        Long lastB4Best = stop.stationId;
        Long firstAfterBest = stop.lineId;
        Double[] lastB4BestCoords = store.getStationCoords(stop.stationId);
        Double[] firstAfterBestCoords = store.getStationCoords(stop.lineId);
        Long[] lineNodes = store.getLine(stop.getCodeAsLong()).stations;

        for (Long targetStation : lineNodes) {
            Double[] coords = store.getStationCoords(targetStation);
            Double nod1 = haversineKm(lastB4BestCoords, coords);
            Double nod2 = haversineKm(firstAfterBestCoords, coords);

            // nearest other station of the line to each end of the ride
            if (!targetStation.equals(lastB4Best) && nod1 < nd1) {
                nd1 = nod1;
                nst1 = targetStation;
            }

            if (!targetStation.equals(firstAfterBest) && nod2  < nd2) {
                nd2 = nod2;
                nst2 = targetStation;
            }


        }
        Long lastB4loc = nodeDistance(lastB4Best, stop.getCodeAsLong());
        Long lastB4locAlt = nodeDistance(nst1, stop.getCodeAsLong());
        Long firstAfterLoc = nodeDistance(firstAfterBest, stop.getCodeAsLong());
        Long firstAfterLocAlt = nodeDistance(nst2, stop.getCodeAsLong());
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
                    firstOptions.add(new Long[]{nst2, firstAfterLocAlt});
                }
                ArrayList<Long[]> lastOptions = new ArrayList<Long[]>();
                lastOptions.add(new Long[]{lastB4Best, lastB4loc});
                if (lastB4Ok.equals("not_ok")) {
                    lastOptions.add(new Long[]{nst1, lastB4locAlt});
                }

                // Boarding candidates are kept when their row is below at least one alighting
                // candidate's row.
                ArrayList<Long[]> firstOptionsTemp = new ArrayList<Long[]>();
                for (Long[] lastArray : lastOptions) {
                    Boolean uu = false;
                    for (Long[] firstArray : firstOptions) {
                        if (lastArray[1] < firstArray[1]) {
                            uu = true;
                        }
                    }
                    if (uu) {
                        firstOptionsTemp.add(lastArray);
                    }
                }


                // Alighting candidates are kept when their row is above at least one boarding
                // candidate's row.
                ArrayList<Long[]> lastOptionsTemp = new ArrayList<Long[]>();
                for (Long[] firstArray : firstOptions) {
                    Boolean uu = false;
                    for (Long[] lastArray : lastOptions) {
                        if (lastArray[1] < firstArray[1]) {
                            uu = true;
                        }
                    }
                    if (uu) {
                        lastOptionsTemp.add(firstArray);
                    }
                }

                // Picks the alighting candidate with the lower row.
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

                // Picks the boarding candidate with the higher row.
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
     * Row of the station on the line from the store. A null station gives -1.
     */
    private Long nodeDistance(Long s1, Long lineKey) {
        if (s1 == null) {
            return -1L;
        }
        return store.getStationRow(s1, lineKey);
    }


    /**
     * Indices of the shape points nearest to s1 and s2, moved one step inward. Nearest points 3
     * and 10 give {4, 9}, and the caller then copies points 4 to 8. Shape points are [lng, lat],
     * hence the swapped indices.
     */
    private Integer[] nearestIndices(Long s1, Long s2, Long lineKey) {
        Double nd1 = 99999.0;
        Double nd2 = 99999.0;

        Integer ndSt1 = -1;
        Integer ndSt2 = -1;
        LineInfo l = store.getLine(lineKey);
        for (int i = 0; i < l.shape.length; i++) {
            Double[] stationIndex = l.shape[i];
            Double nod1 = haversineKm(store.getStationCoords(s1), new Double[]{stationIndex[1], stationIndex[0]});
            Double nod2 = haversineKm(store.getStationCoords(s2), new Double[]{stationIndex[1], stationIndex[0]});
            if (nod2 < nd2) {
                nd2 = nod2;
                ndSt2 = i;
            }
            if (nod1 < nd1) {
                nd1 = nod1;
                ndSt1 = i;
            }
        }
        return new Integer[]{ndSt1 + 1, ndSt2 - 1};
    }


    /**
     * Lists line stations from the boarding station through the alighting station. Each entry gets
     * a new metadata id.
     */
    private ArrayList stopsBetween(TransitStop stop) {
        Long lineId = stop.getCodeAsLong();
        Integer index = indexOfNode(stop.stationId, lineId);
        ArrayList result = new ArrayList<StdClassFinalNode>();

        LineInfo l = store.getLine(lineId);
        while (index < l.stations.length) {

            Long nodeId = l.stations[index];

            StdClassFinalNode toAdd = new StdClassFinalNode();

            Double[] d = store.getStationCoords(nodeId);
            toAdd.lat = d[0];
            toAdd.lng = d[1];

            toAdd.metadata = new StdClassMetaData();
            ((StdClassMetaData) toAdd.metadata).id = nextId++;

            result.add(toAdd);
            index++;
            // The check comes after adding, so the alighting station is part of the list.
            if (l.stations[index - 1].equals(stop.lineId)) break;
        }
        return result;
    }


    /**
     * Builds one coloured polyline for a ride. Metro rides get a fixed colour, and bus rides take
     * the next palette colour unless their line already has one.
     */
    private StdClassForMetadata[] buildPathMetadata(TransitStop stop) {

        // Wrapping happens before the palette is read, so the cursor is in range when the colour
        // is taken below.
        if (colorCursor >= this.routeColors.length) colorCursor = 0;

        Long lineId = stop.getCodeAsLong();
        Integer index = 0;
        Integer h = 0;

        Integer[] ll = nearestIndices(stop.stationId, stop.lineId, stop.getCodeAsLong());
        index = ll[0];
        h = ll[1];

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
                finalPath[0].metadata.strokeColor = this.routeColors[this.colorCursor++];
                finalPath[0].metadata.colorIndex = this.colorCursor - 1;
                colorByLine.put(stop.getCodeAsLong(), new Object[]{this.routeColors[this.colorCursor - 1], this.colorCursor - 1});
            }
        }
        finalPath[0].metadata.id = nextId++;


        ArrayList<StdClassFinalNode> path = new ArrayList<StdClassFinalNode>();

        LineInfo l = store.getLine(lineId);
        // Copies shape points from index up to but not including h. Nothing is copied when h is
        // not above index.
        while (index < h) {
            // shape points are stored as [lng, lat]
            Double lat = l.shape[index][1];
            Double lng = l.shape[index][0];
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
     * For each option, builds: a walk to the boarding station when it is over 100 m, the ride, and
     * a final walk when over 100 m. A walk-only option gets one origin-to-destination walk.
     * lastCoords starts at the origin and becomes each ride's alighting station.
     */
    private void buildResult() {

        results = new ArrayList<Object>();
        for (RouteOption route : routeOptions) {
            TransitStop[] stops = route.stops;
            Double[] lastCoords = {origin.get("lat"), origin.get("lng")};
            ArrayList<Object> returnPart = new ArrayList<Object>();


            for (TransitStop stop : stops) {
                if (stop.stopCode.equals("neighbor")) continue;
                // Must run before stationId and lineId are read below, because it may change them.
                fixTransfers(stop);
                // walk to the boarding station
                Long s1 = stop.stationId;

                StationInfo s1Val = store.getStation(s1);
                Double walkingDis = 999.9;
                walkingDis = haversineKm(
                        lastCoords,
                        store.getStationCoords(s1));
                if (walkingDis > 0.1) {
                    NodeReturn it1 = new NodeReturn();

                    it1.section = new StdClassSection();
                    it1.section.type = "walk";
                    // Distances are computed in km and stored in metres.
                    it1.section.distance = walkingDis * 1000;
                    StdClassFinalNode nodeToPut = new StdClassFinalNode();
                    if (useHashedIds) nodeToPut.unique_id = blankIfEmpty(s1Val.hashId);
                    else nodeToPut.unique_id = s1Val.uniqueId;
                    nodeToPut.lat = s1Val.lat;
                    nodeToPut.lng = s1Val.lng;
                    it1.end = nodeToPut;
                    it1.end_line = stop.stopCode;

                    it1.start = "مبدا";
                    it1.start_line = "مبدا";

                    returnPart.add(it1);
                }
                // ride from the boarding station to the alighting station
                Long s2 = stop.lineId;
                lastCoords = store.getStationCoords(s2);

                NodeReturn it1 = new NodeReturn();

                it1.section = new StdClassSection();
                it1.section.type = "bus";
                if (stop.getCodeAsLong() > 1000000000000L)
                    it1.section.type = "metro";



                LineInfo l = store.getLine(stop.getCodeAsLong());
                // substring(0, 3) needs the line type to have at least 3 characters.
                if (l.type.substring(0, 3).equals("BRT"))
                    it1.line_name = l.type + " \u0640 " + stop.name;
                else {
                    // Removes "خط" and turns Persian digits into ASCII ones.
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
                    it1.line_name = l.name + " - " + stop.name;
                }


                StationInfo s2Val = store.getStation(s2);

                StdClassFinalNode nodeToPut = new StdClassFinalNode();
                if (useHashedIds) nodeToPut.unique_id = blankIfEmpty(s2Val.hashId);
                else nodeToPut.unique_id = s2Val.uniqueId;
                nodeToPut.lat = s2Val.lat;
                nodeToPut.lng = s2Val.lng;
                it1.end = nodeToPut;
                StationInfo toValS1 = s1Val;
                nodeToPut = new StdClassFinalNode();
                if (useHashedIds) nodeToPut.unique_id = blankIfEmpty(toValS1.hashId);
                else nodeToPut.unique_id = toValS1.uniqueId;
                nodeToPut.lat = toValS1.lat;
                nodeToPut.lng = toValS1.lng;

                it1.start = nodeToPut;
                StdClassPath2 partition = new StdClassPath2();
                it1.path = partition;
                partition.list = new ArrayList<StdClassForMetadata>(Arrays.asList(buildPathMetadata(stop)));
                it1.point = new StdClassPoint();
                it1.point.list = stopsBetween(stop);
                it1.point.icon = "bs.png";
                // The first and last listed stations bracket the shape polyline, so the drawn path
                // starts and ends at the stations. point.list must not be empty.
                Double aa = ((StdClassFinalNode) it1.point.list.get(it1.point.list.size() - 1)).lat;
                StdClassFinalNode lastNode = new StdClassFinalNode();
                lastNode.lat = aa;
                lastNode.lng = (((StdClassFinalNode) it1.point.list.get(it1.point.list.size() - 1)).lng);

                partition.list.get(0).path.add(lastNode);
                Double bb = ((StdClassFinalNode) it1.point.list.get(0)).lat;
                StdClassFinalNode firstNode = new StdClassFinalNode();
                firstNode.lat = bb;
                firstNode.lng = (((StdClassFinalNode) it1.point.list.get(0)).lng);
                partition.list.get(0).path.add(0, firstNode);

                // Number of hops between stations: 6 listed stations give 5.
                it1.station_between =(it1.point.list.size() - 1);
                returnPart.add(it1);

            }

            if (stops.length == 0) {
                Double wd = 999.9;
                wd = haversineKm(
                        new Double[]{origin.get("lat"), origin.get("lng")},
                        new Double[]{destination.get("lat"), destination.get("lng")});

                NodeReturn it1 = new NodeReturn();
                it1.section = new StdClassSection();
                it1.section.type = "walk";
                it1.section.distance = wd * 1000;
                StdClassFinalNode nodeToPut = new StdClassFinalNode();
                // A walk-only option carries its cost in the end node's id.
                nodeToPut.unique_id = "مقصد" + "---" + route.cost;
                nodeToPut.lat = destination.get("lat");
                nodeToPut.lng = destination.get("lng");
                it1.end = nodeToPut;
                it1.end_line = "";

                it1.start = "مبدا";
                it1.start_line = "مبدا";

                returnPart.add(it1);


            } else {

                double finalDis = haversineKm(lastCoords, new Double[]{destination.get("lat"), destination.get("lng")});
                if (finalDis > 0.1) { //100 meters
                    NodeReturn it1 = new NodeReturn();
                    Long s1 = stops[stops.length - 1].lineId;
                    StationInfo s1Val = store.getStation(s1);

                    it1.section = new StdClassSection();
                    it1.section.type = "walk";
                    it1.section.distance = finalDis * 1000;
                    StdClassFinalNode nodeToPut = new StdClassFinalNode();
                    if (useHashedIds) nodeToPut.unique_id = blankIfEmpty(s1Val.hashId);
                    else nodeToPut.unique_id = s1Val.uniqueId;
                    nodeToPut.lat = s1Val.lat;
                    nodeToPut.lng = s1Val.lng;
                    it1.start = nodeToPut;
                    it1.start_line = stops[stops.length - 1].stopCode;
                    it1.end = "مقصد";
                    it1.end_line = "مقصد";


                    returnPart.add(it1);
                }
            }


            returnPart.add("i hate ghazale");

            results.add(returnPart);
        }
    }


    /**
     * Collects node paths for every pair of transit nodes near the origin and destination. It
     * keeps paths with at most one node more than the shortest, so a shortest path of 4 keeps
     * paths of 4 and 5 nodes. The index counts every path found, including dropped ones, so it can
     * differ from the position in candidates.
     */
    private void collectCandidates() {
        Integer minLength = 99;
        ArrayList<PathCandidate> longPaths = new ArrayList<PathCandidate>();
        candidates = new ArrayList<PathCandidate>();
        ArrayList<Integer> startNodes = store.getNearestTransits(origin.get("lat"), origin.get("lng"));
        ArrayList<Integer> endNodes = store.getNearestTransits(destination.get("lat"), destination.get("lng"));
        ArrayList<ArrayList<Integer>> flattenResult = null;
        PathCandidate temp;
        Integer counter = 0;
        for (Integer startNode : startNodes) {
            for (Integer endNode : endNodes) {
                flattenResult = store.findPath(startNode, endNode);
                if (flattenResult == null) continue;
                for (ArrayList<Integer> path : flattenResult) {
                    int v = path.size();
                    minLength = (minLength > v) ? v : minLength;
                    temp = new PathCandidate();
                    temp.index = counter++;
                    temp.nodes = path;
                    temp.length = v;

                    longPaths.add(temp);
                }
            }
        }
        // keep only paths at most one node longer than the shortest one
        for (PathCandidate path : longPaths) {
            if (path.length <= minLength + 1) this.candidates.add(path);
        }
    }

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
        // 12742 km is twice the Earth's mean radius. 0.01 degrees of latitude comes out at about
        // 1.11 km.
        result = Math.atan2(Math.sqrt(result), Math.sqrt(1 - result)) * 12742;
        return result;
    }


    /**
     * Best-first search over the candidate node paths, taking the cheapest partial route from the
     * queue each time. The queue is drained fully, so every expansion is visited. A route is
     * complete when its position reaches the last node of its candidate.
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
            for (TransitRoute t : nextRoutes) {
                t.routeId = candId;
                t.priority = t.cost;
                routes.add(t);
            }
        }

        while (!routes.isEmpty()) {
            current = routes.remove();
            // On completion, the last stop's alighting station becomes the one on that line
            // nearest the destination, and the walk from there is added to the cost.
            if (current.position + 1 >= candidates.get(current.candidateIndex).nodes.size()) {
                System.out.println(String.format("%d indexTr+1: %d   COUNT: %.12f", current.candidateIndex, current.position + 1, current.cost));
                Long targetStation = current.stops.get(current.stops.size() - 1).getCodeAsLong();
                Long walkStation = nearestNode(targetStation, destination);
                TransitStop[] route = current.stops.toArray(new TransitStop[0]);
                // toArray copies only references, so this also changes the stop held in
                // current.stops.
                route[current.stops.size() - 1].lineId = walkStation;
                RouteOption r = new RouteOption();
                r.id = current.routeId;
                r.stops = route;
                StdClassWalk destinationCoords = new StdClassWalk();
                destinationCoords.lat = destination.get("lat");
                destinationCoords.lng = destination.get("lng");
                double totalCost = current.cost;
                r.cost = totalCost + walkCost(destinationCoords, walkStation);
                // Options with an identical stop key collapse. A later one replaces the value but
                // keeps the first one's place in the order.
                newRouteOptions.put(routeKey(route), r);
                continue;
            }
            nextRoutes = expand(current.candidateIndex, current.position, current);
            for (TransitRoute t : nextRoutes) {
                t.routeId = current.routeId;
                t.priority = t.cost;
                routes.add(t);
            }
        }

        ArrayList<RouteOption> uniqueOptions = new ArrayList<RouteOption>(newRouteOptions.values());
        return uniqueOptions;
    }

    /**
     * Joins all stop fields with "*" and "|". Null fields appear as "null".
     */
    private String routeKey(TransitStop[] stops) {
        String result = "";
        for (TransitStop s : stops) {
            result = result + "*" + s.stationId + "|" + s.lineId + "|"
                    + s.stopCode + "|" + s.mode + "|" + s.name;
        }
        return result;
    }

    private ArrayList<TransitRoute> expand(Integer t, Integer v) {
        return expand(t, v, null);
    }

    /**
     * Returns the partial routes that move from node v to v + 1 of candidate t. Without a previous
     * route, each line boards at its station nearest the origin. With one, the route either
     * transfers to the next line or, for a walk hop, continues from a fresh expansion at v + 1.
     */
    private ArrayList<TransitRoute> expand(Integer t, Integer v, TransitRoute prev) {
        ArrayList<TransitRoute> newRoutes = new ArrayList<TransitRoute>();
        // A path of fewer than 2 nodes has no step to take.
        if (candidates.get(t).nodes.size() < 2) return newRoutes;
        Integer curNodeId = candidates.get(t).nodes.get(v);
        Integer nextNodeId = candidates.get(t).nodes.get(v + 1);
        ArrayList<Object> hops = nextHops(curNodeId, nextNodeId);
        // choosing next route: either a new route if there was no prev or a continuation
        // of the prev route
        if (v != 0 && prev != null) {
            for (Object hop : hops) {
                if (hop.equals("neighbor")) {
                    // last hop is a walk: finish the route on the nearest station to the destination
                    if (prev.position + 2 >= candidates.get(prev.candidateIndex).nodes.size()) {
                        // Copied so that changing the alighting station does not affect prev,
                        // which other branches still extend.
                        TransitRoute copy = (TransitRoute) deepCopy(prev);
                        Long targetLineId = prev.stops.get(prev.stops.size() - 1).getCodeAsLong();
                        Long walkStation = nearestNode(targetLineId, destination);
                        copy.stops.get(prev.stops.size() - 1).lineId = walkStation;
                        copy.position++;
                        newRoutes.clear();
                        newRoutes.add(copy);
                        continue;

                    }

                    ArrayList<TransitRoute> c = expand(t, v + 1);
                    for (TransitRoute route : c) {
                        Long[] near = bestConnection(prev.lineId, route.lineId, prev.toNode, route.fromNode);
                        Long preLine = near[0];
                        Long nextStation = near[1];

                        LineInfo nl = store.getLine(route.lineId);
                        if (this.useHashedIds)
                            if (!nl.type.equals("metro"))
                                nl.label = nl.hashedLabel;
                        TransitStop nStop = new TransitStop(nextStation, null, route.lineId.toString(), nl.label);
                        ArrayList<TransitStop> transitStops = (ArrayList<TransitStop>)
                                deepCopy(prev.stops);
                        transitStops.get(transitStops.size() - 1).lineId = preLine;
                        transitStops.add(nStop);
                        Double prevCost = prev.cost;
                        StdClassWalk linePointWithCoords = new StdClassWalk();
                        Double[] linePointCoords = store.getStationCoords(preLine); // we move from here
                        linePointWithCoords.lat = linePointCoords[0];
                        linePointWithCoords.lng = linePointCoords[1];
                        // The fresh route started at v + 1, so its ride ends at node v + 2.
                        route.cost = prevCost + edgeCost(linePointWithCoords, nextStation, candidates.get(t).nodes.get(v + 2), route.lineId);
                        route.stationId = nextStation;
                        route.stops = transitStops;
                        newRoutes.add(route);

                    }
                } else {
                    Long h = Long.parseLong(hop.toString());
                    Long[][][] nearStations = neighborsOnLine(prev.stops.get(prev.stops.size() - 1).getCodeAsLong(), h, curNodeId);
                    Long[] near = bestConnection(nearStations[0], nearStations[1]);
                    Long nextStation = near[1];
                    Long preLine = near[0];
                    LineInfo nl = store.getLine(h);
                    if (this.useHashedIds)
                        if (!nl.type.equals("metro"))
                            nl.label = nl.hashedLabel;
                    Double prevCost = prev.cost;
                    StdClassWalk linePointWithCoords = new StdClassWalk();
                    if (preLine != null) {
                        Double[] linePointCoords = store.getStationCoords(preLine); // we move from here
                        linePointWithCoords.lat = linePointCoords[0];
                        linePointWithCoords.lng = linePointCoords[1];
                    }

                    Double cost = prevCost + edgeCost(linePointWithCoords, nextStation, candidates.get(t).nodes.get(v + 1), h);
                    TransitRoute nRoute = new TransitRoute(
                            h, nextStation, curNodeId,
                            candidates.get(t).nodes.get(v + 1), t, v + 1, cost, prev.stops);
                    nRoute.stops.get(nRoute.stops.size() - 1).lineId = preLine;
                    TransitStop nStop = new TransitStop(nextStation, null, h.toString(), nl.label);
                    nRoute.stops.add(nStop);
                    newRoutes.add(nRoute);

                }
            }
        } else {
            for (Object hop : hops) {
                if (hop.equals("neighbor")) {

                    // A walk hop as the first step is skipped by expanding from v + 1, but only
                    // when at least two nodes remain after v.
                    if (v + 2 < candidates.get(t).nodes.size())
                        newRoutes.addAll(expand(t, v + 1));

                    continue;
                }

                Long h = Long.valueOf(hop.toString());
                LineInfo nl = store.getLine(h);
                if (this.useHashedIds)
                    if (!nl.type.equals("metro"))
                        nl.label = nl.hashedLabel;
                Long nextStation = nearestNode(h, origin);
                TransitStop nStop = new TransitStop(nextStation, null, hop.toString(), nl.label);
                StdClassWalk originCoord = new StdClassWalk();
                originCoord.lat = origin.get("lat");
                originCoord.lng = origin.get("lng");

                Double w = edgeCost(originCoord, nextStation,
                        candidates.get(t).nodes.get(v + 1), h);
                TransitRoute nRoute = new TransitRoute(h, nextStation, curNodeId, candidates.get(t).nodes.get(v + 1), t,
                        (v + 1), w, new ArrayList<TransitStop>(Collections.singletonList(nStop)));
                newRoutes.add(nRoute);
            }
        }
        return newRoutes;
    }

    private Double walkCost(StdClassWalk a, Long b) {
        return edgeCost(a, b, null, null);
    }

    /**
     * Cost in minutes of walking from a to station b and, when transitId is given,
     * riding that line to the station of nextNodeId.
     */
    private Double edgeCost(StdClassWalk a, Long b, Integer nextNodeId, Long transitId) {
        LineInfo nl = store.getLine(transitId);
        Long nextStationId = null;
        if (nextNodeId != null) {
            nextStationId = store.findFirstStation(nextNodeId, transitId);
        }

        Double cost = 0.0;
        Double speed = defaultSpeed;
        if (transitId != null && transitId > 1000000000000L) speed = metroSpeed;
        else if (transitId != null && nl.type.substring(0, 3).equals("BRT")) speed = brtSpeed;
        if (nextStationId != null) {
            Long gapStart = linkTime(b, transitId);
            Long gapEnd = linkTime(nextStationId, transitId);
            Long travelGap = gapEnd - gapStart;
            cost += travelGap * stopCostFactor;

        }

        if (transitId != null) cost += maxStops;

        Double[] linePointCoords = (a != null && a.lat != null ? new Double[]{a.lat, a.lng} : new Double[]{0.0, 0.0});
        Double dist = haversineKm(store.getStationCoords(b), linePointCoords);
        cost += dist / this.walkSpeed * 60; // walking time in minutes
        if (transitId != null) {
            Double lineLength = pathLength(transitId, b, nextStationId);
            Double transitTime = lineLength / speed;
            cost += transitTime * 60;
        }

        return cost;
    }

    /**
     * Sums shape segment lengths between the shape points nearest the two stations, whichever
     * comes first. Nearest points 9 and 4 are swapped to 4 and 9, giving 5 segments.
     */
    private Double pathLength(Long lineId, Long fromStation, Long toStation) {
        Double nd1 = 99999.0;
        Double nd2 = 99999.0;
        Integer ndSt1 = -1;
        Integer ndSt2 = -1;
        Double[] fromCoords = store.getStationCoords(fromStation);
        Double[] toCoords = store.getStationCoords(toStation);
        LineInfo l = store.getLine(lineId);

        for (int i = 0; i < l.shape.length; i++) {
            Double[] stationIndex = l.shape[i];
            Double nod1 = haversineKm(fromCoords, new Double[]{stationIndex[1], stationIndex[0]});
            Double nod2 = haversineKm(toCoords, new Double[]{stationIndex[1], stationIndex[0]});
            if (nod2 < nd2) {
                nd2 = nod2;
                ndSt2 = i;
            }
            if (nod1 < nd1) {
                nd1 = nod1;
                ndSt1 = i;
            }

        }
        Double result = 0.0;
        if (ndSt2 < ndSt1) {
            // swap
            ndSt2 = ndSt1 + ndSt2;
            ndSt1 = ndSt2 - ndSt1;
            ndSt2 = ndSt2 - ndSt1;
        }
        for (int i = ndSt1; i < ndSt2; i++) {
            Double aaa = haversineKm(new Double[]{l.shape[i][1], l.shape[i][0]}, new Double[]{l.shape[i + 1][1], l.shape[i + 1][0]});
            result += aaa;
        }
        return result;
    }

    /**
     * -1 when either id is null or the store has no row.
     */
    private Long linkTime(Long b, Long lineId) {
        if (b == null || lineId == null) return -1L;
        Long x = store.getStationRow(b, lineId);
        if (x != null) return x;
        return -1L;
    }


    /**
     * from and to hold {station, sequence} pairs. from2cost adds up distance along the first list,
     * each step scaled by the sequence gap. to2cost adds up distance backwards from the end of the
     * second. The pair with the lowest direct distance plus gapWeight times both sums wins: 0.3 +
     * 0.25 * 1.2 = 0.6. Ties keep the earlier pair.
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
     * Nearest station pair between the two station lists from the store. Returns {-1, -1} when
     * either list is empty.
     */
    private Long[] bestConnection(Long a, Long b, Integer lineA, Integer lineB) {
        ArrayList<Long> aTrams = store.getLineStations(lineA, a);
        ArrayList<Long> bTrams = store.getLineStations(lineB, b);
        double best = 9999999;
        Long[] bestIndices = {-1L, -1L};
        for (Long i : aTrams) {
            Double[] aGeo = store.getStationCoords(i);
            for (Long j : bTrams) {
                Double dist = haversineKm(aGeo, store.getStationCoords(j));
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
        Long temp, n1 = null, minA = 9999L, maxI = -1L, n2 = null, minB = 9999L, maxJ = -1L;
        ArrayList<Long[]> curCan = new ArrayList<Long[]>();
        ArrayList<Long[]> nextCan = new ArrayList<Long[]>();
        ArrayList<NodeLink> nodes = store.getNodeLinks(hereStation, curLine, nextLine);
        for (NodeLink l : nodes) {
            if (l.lineId.equals(curLine)) {
                temp = l.sequence;
                n1 = l.stationId;
                curCan.add(new Long[]{n1, temp});
                if (temp > maxI) maxI = temp;
                if (temp < minA) minA = temp;
            } else if (l.lineId.equals(nextLine)) {
                temp = l.sequence;
                n2 = l.stationId;
                nextCan.add(new Long[]{n2, temp});
                if (temp > maxJ) maxJ = temp;
                if (temp < minB) minB = temp;
            }
        }

        // Sequences are one above array indices. For stations at sequences 3 and 4 this adds
        // stations[4] with sequence 5 at the end and stations[1] with sequence 2 at the front,
        // keeping both lists in sequence order.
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
     * True when node a appears on the line before node b. The scan stops at b, and a missing line
     * gives false.
     */
    private boolean linePassesBetween(Long lineId, Integer a, Integer b) {
        boolean bb = false;
        LineInfo info = store.getLine(lineId);
        if (info != null) {
            for (Integer nid : info.nodes)
                if (nid.equals(a))
                    bb = true;
                else if (nid.equals(b)) {
                    break;
                }
        }
        return bb;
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
            if (lineInfo != null && (lineInfo.name == null || lineInfo.description == null
                    || lineInfo.shape == null || lineInfo.stations == null)) {
                continue;
            }
            if (linePassesBetween(lineId, a, b)) {
                hops.add(lineId);
            }
        }
        for (long neighborId : store.getNeighbors(a, b)) {
            hops.add("neighbor");
        }
        return hops;
    }

    /**
     * Station of the line nearest the target point, or -1 when none is nearer than the starting
     * value.
     */
    private Long nearestNode(Long toRoute, Map<String, Double> target) {
        Long nd1 = -1L;

        LineInfo targetRoute = store.getLine(toRoute);
        Double nd = 999999.0;
        for (Long targetStation : targetRoute.stations) {
            Double[] coords = store.getStationCoords(targetStation);
            if (coords[0].equals(0) || coords[1].equals(0)) continue;
            double nod = haversineKm(coords, new Double[]{target.get("lat"), target.get("lng")});
            if (nod < nd) {
                nd = nod;
                nd1 = targetStation;
            }
        }
        return nd1;
    }


    private Integer[] unionIds(Integer[] first, Integer[] second) {
        Set<Integer> aSet = new LinkedHashSet<>(Arrays.asList(first));
        aSet.addAll(Arrays.asList(second));
        Integer[] aUb = aSet.toArray(new Integer[0]);
        return aUb;
    }

    /**
     * Copies through Java serialization, so the whole object graph must be Serializable. On
     * failure it prints the stack trace and returns null.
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
     * Sorts options by ascending cost. Equal costs compare as 0.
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
