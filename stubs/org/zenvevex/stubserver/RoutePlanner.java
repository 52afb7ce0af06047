/*
 * Stand-in for the app's servers (the routing service), part of the one small loopback HTTP server
 * in ServerStandIn. Written from the app's route parsers (routing/route and routing/directions); it
 * knows no streets, and plans plain routes from the two points it is sent.
 */
package org.zenvevex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Plans routes between the requested points: each alternative goes along one map axis, turns at
 * the corner and goes along the other (east-west first, then north-south first), and a nearly
 * straight trip has one alternative. Distances are on the sphere, times from a speed per way of
 * travel. Car, bicycle and door-to-door taxi routes come in the form the routing screen and the
 * navigator read; shared taxi and transit routes in the one form both route parsers read.
 */
final class RoutePlanner {

    static final double EARTH_RADIUS = 6378137.0;
    /**
     * Metres per second.
     */
    private static final double CAR_SPEED = 30 / 3.6;
    private static final double BIKE_SPEED = 12 / 3.6;
    private static final double WALK_SPEED = 5 / 3.6;
    private static final double BUS_SPEED = 18 / 3.6;
    private static final double METRO_SPEED = 40 / 3.6;
    /**
     * Shorter legs are walked in taxi and transit routes.
     */
    private static final double MIN_TAXI_LEG = 300;
    private static final double MIN_TRANSIT_LEG = 400;
    private static final double STOP_SPACING = 400;
    /**
     * The names the app's parsers look for: the origin ("مبدا") and the destination ("مقصد").
     */
    private static final String ORIGIN = "مبدا";
    private static final String DESTINATION = "مقصد";
    private static final String[] SECTORS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private RoutePlanner() {
    }

    /**
     * One straight piece of a route, with its length in metres and its compass bearing.
     */
    private static final class Leg {
        final double[] from;
        final double[] to;
        final double length;
        final double bearing;
        final boolean first;
        final boolean last;

        Leg(double[] from, double[] to, boolean first, boolean last) {
            this.from = from;
            this.to = to;
            this.length = distance(from, to);
            this.bearing = bearing(from, to);
            this.first = first;
            this.last = last;
        }
    }

    /**
     * The "data" of a route answer for the method (getCarRoute, getTaxiRoute, getBicycleRoute,
     * getBusRoute, getWalkRoute).
     */
    static JsonElement plan(String method, Map<String, String> params) throws ServerStandIn.ApiError {
        double[] from = point(params, "p1");
        double[] to = point(params, "p2");
        if (from == null || to == null) {
            throw new ServerStandIn.ApiError(-1, "The origin or the destination is missing.");
        }
        if (distance(from, to) < 5) {
            throw new ServerStandIn.ApiError(-2, "The origin and the destination are the same place.");
        }
        List<List<double[]>> alternatives = alternatives(from, to, params.get("bearing"));
        switch (method) {
            case "getCarRoute":
                return directions(alternatives, CAR_SPEED, false, "secondary", null);
            case "getTaxiRoute":
                if ("1".equals(params.get("PRIVATE_TAXI"))) {
                    return directions(alternatives, CAR_SPEED, false, "secondary", "Private taxi");
                }
                return taxiLegs(alternatives);
            case "getBicycleRoute":
                return directions(alternatives, BIKE_SPEED, true, "residential", null);
            case "getBusRoute":
                boolean bus = !"0".equals(params.get("USE_BUS"));
                boolean metro = !"0".equals(params.get("USE_METRO"));
                if (!bus && !metro) {
                    throw new ServerStandIn.ApiError(-3, "Choose buses, the metro or both.");
                }
                return transit(alternatives, bus, metro);
            case "getWalkRoute":
                return directions(alternatives, WALK_SPEED, true, "residential", null);
            default:
                throw new ServerStandIn.ApiError(-1, "Unknown way of travel: " + method);
        }
    }

    /**
     * A point sent as name[lng] and name[lat] in degrees, or null.
     */
    private static double[] point(Map<String, String> params, String name) {
        try {
            double lng = Double.parseDouble(params.get(name + "[lng]"));
            double lat = Double.parseDouble(params.get(name + "[lat]"));
            if (Math.abs(lng) > 180 || Math.abs(lat) > 85) {
                return null;
            }
            return new double[]{lng, lat};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The corner routes from one point to the other. With a bearing (the navigator's heading),
     * the alternative that sets off closest to it comes first.
     */
    private static List<List<double[]>> alternatives(double[] from, double[] to, String heading) {
        double[] a = toMercator(from[0], from[1]);
        double[] b = toMercator(to[0], to[1]);
        List<List<double[]>> result = new ArrayList<>();
        if (Math.abs(b[0] - a[0]) < 30 || Math.abs(b[1] - a[1]) < 30) {
            List<double[]> straight = new ArrayList<>();
            straight.add(from);
            straight.add(to);
            result.add(straight);
            return result;
        }
        List<double[]> eastWestFirst = new ArrayList<>();
        eastWestFirst.add(from);
        eastWestFirst.add(toWgs84(b[0], a[1]));
        eastWestFirst.add(to);
        List<double[]> northSouthFirst = new ArrayList<>();
        northSouthFirst.add(from);
        northSouthFirst.add(toWgs84(a[0], b[1]));
        northSouthFirst.add(to);
        result.add(eastWestFirst);
        result.add(northSouthFirst);
        if (heading != null) {
            try {
                double h = Double.parseDouble(heading);
                double first = Math.abs(turn(h, bearing(eastWestFirst.get(0), eastWestFirst.get(1))));
                double second = Math.abs(turn(h, bearing(northSouthFirst.get(0), northSouthFirst.get(1))));
                if (second < first) {
                    Collections.reverse(result);
                }
            } catch (NumberFormatException ignored) {
                // An unreadable heading keeps the default order.
            }
        }
        return result;
    }

    private static List<Leg> legs(List<double[]> route) {
        List<Leg> legs = new ArrayList<>();
        for (int i = 0; i + 1 < route.size(); i++) {
            legs.add(new Leg(route.get(i), route.get(i + 1), i == 0, i + 2 == route.size()));
        }
        return legs;
    }

    private static double length(List<Leg> legs) {
        double total = 0;
        for (Leg leg : legs) {
            total += leg.length;
        }
        return total;
    }

    /**
     * The routing screen's and navigator's form: {s, r:[{lg:[{ds, s, du, st:[step]}]}], p?}, each
     * step with its own line (no route-wide "geo", which the parser would put on the first step).
     * plain leaves the route name and tag as text and colours each step (bicycle and walking
     * answers, read by the plain parser); fareLabel adds a door-to-door fare per route.
     */
    private static JsonObject directions(List<List<double[]>> alternatives, double speed, boolean plain,
                                         String roadType, String fareLabel) {
        JsonObject data = new JsonObject();
        data.addProperty("s", "Ok");
        JsonArray routes = new JsonArray();
        JsonArray prices = new JsonArray();
        for (List<double[]> alternative : alternatives) {
            List<Leg> legs = legs(alternative);
            double total = length(legs);
            JsonArray steps = new JsonArray();
            Leg previous = null;
            for (Leg leg : legs) {
                JsonObject step = new JsonObject();
                step.addProperty("b", sector(leg.bearing));
                step.addProperty("t", previous == null ? 2 : 0);
                step.addProperty("m", previous == null ? 4 : directionsModifier(turn(previous.bearing, leg.bearing)));
                step.addProperty("n", b64(""));
                step.addProperty("ds", b64(""));
                step.addProperty("rd", b64(String.valueOf(Math.round(leg.length))));
                step.addProperty("du", b64(String.valueOf(Math.round(leg.length / speed))));
                step.addProperty("y", b64(leg.length >= 2000 && !plain ? "primary" : roadType));
                List<double[]> line = new ArrayList<>();
                line.add(leg.from);
                line.add(leg.to);
                step.addProperty("g", rotate(polyline(line)));
                if (plain) {
                    step.addProperty("cl", b64(speed == BIKE_SPEED ? "#4caf50" : "#8d6e63"));
                }
                step.addProperty("l", position(leg.from));
                steps.add(step);
                previous = leg;
            }
            JsonObject arrive = new JsonObject();
            arrive.addProperty("b", sector(previous.bearing));
            arrive.addProperty("t", 3);
            arrive.addProperty("m", 4);
            arrive.addProperty("n", b64(""));
            arrive.addProperty("ds", b64(DESTINATION));
            arrive.addProperty("rd", b64("0"));
            arrive.addProperty("du", b64("0"));
            arrive.addProperty("y", b64(roadType));
            if (plain) {
                arrive.addProperty("cl", b64(speed == BIKE_SPEED ? "#4caf50" : "#8d6e63"));
            }
            arrive.addProperty("l", position(previous.to));
            steps.add(arrive);

            String name = routeName(legs);
            String tag = String.format(Locale.US, "%.1f km", total / 1000);
            JsonObject leg = new JsonObject();
            leg.addProperty("ds", plain ? name : b64(name));
            leg.addProperty("s", plain ? tag : b64(tag));
            leg.addProperty("du", b64(String.valueOf(Math.round(total / speed))));
            leg.add("st", steps);
            JsonArray lg = new JsonArray();
            lg.add(leg);
            JsonObject route = new JsonObject();
            route.add("lg", lg);
            routes.add(route);

            if (fareLabel != null) {
                // The routing screen splits the label at "-".
                JsonArray fare = new JsonArray();
                fare.add(b64(fareLabel + "-Fare"));
                fare.add(b64(String.valueOf(privateFare(total))));
                JsonArray fares = new JsonArray();
                fares.add(fare);
                prices.add(fares);
            }
        }
        data.add("r", routes);
        if (fareLabel != null) {
            data.add("p", prices);
        }
        return data;
    }

    /**
     * Shared line taxis, one form for both parsers: per route a list of legs, a taxi along each
     * leg of at least MIN_TAXI_LEG metres and a walk along each shorter one.
     */
    private static JsonArray taxiLegs(List<List<double[]>> alternatives) {
        JsonArray data = new JsonArray();
        for (List<double[]> alternative : alternatives) {
            JsonArray route = new JsonArray();
            for (Leg leg : legs(alternative)) {
                JsonObject item = new JsonObject();
                item.addProperty("type", leg.length >= MIN_TAXI_LEG ? "taxi" : "walk");
                item.addProperty("dist", Math.round(leg.length));
                item.add("start", stop(leg.from, name(leg.from, leg.first, false)));
                item.add("end", stop(leg.to, name(leg.to, false, leg.last)));
                if (leg.length >= MIN_TAXI_LEG) {
                    List<double[]> line = new ArrayList<>();
                    line.add(leg.from);
                    line.add(leg.to);
                    JsonObject entry = pathEntry(line, "#fbc02d");
                    entry.getAsJsonObject("metadata").addProperty("name",
                            name(leg.from, leg.first, false) + " - " + name(leg.to, false, leg.last));
                    JsonArray fare = new JsonArray();
                    fare.add("Fare");
                    fare.add(String.valueOf(2000 + 1000 * (int) Math.ceil(leg.length / 1000)));
                    JsonArray fares = new JsonArray();
                    fares.add(fare);
                    entry.add("price", fares);
                    JsonArray entries = new JsonArray();
                    entries.add(entry);
                    JsonObject path = new JsonObject();
                    path.add("list", entries);
                    item.add("path", path);
                }
                route.add(item);
            }
            data.add(route);
        }
        return data;
    }

    /**
     * Buses or metro, one form for both parsers: per route its sections (a ride along each leg of
     * at least MIN_TRANSIT_LEG metres with a stop every STOP_SPACING metres, a walk along each
     * shorter one) and a closing summary that the parsers skip. A line is named after the grid
     * row or column it runs along.
     */
    private static JsonArray transit(List<List<double[]>> alternatives, boolean bus, boolean metro) {
        JsonArray data = new JsonArray();
        for (List<double[]> alternative : alternatives) {
            JsonArray route = new JsonArray();
            double seconds = 0;
            List<Leg> legs = legs(alternative);
            for (Leg leg : legs) {
                JsonObject section = new JsonObject();
                section.addProperty("distance", Math.round(leg.length));
                JsonObject item = new JsonObject();
                if (leg.length < MIN_TRANSIT_LEG) {
                    section.addProperty("type", "walk");
                    item.add("section", section);
                    item.addProperty("end", name(leg.to, false, leg.last));
                    seconds += leg.length / WALK_SPEED;
                } else {
                    boolean byMetro = metro && (!bus || leg.length >= 3000);
                    section.addProperty("type", byMetro ? "metro" : "bus");
                    item.add("section", section);
                    int spans = Math.max(1, (int) Math.round(leg.length / STOP_SPACING));
                    double[] a = toMercator(leg.from[0], leg.from[1]);
                    double[] b = toMercator(leg.to[0], leg.to[1]);
                    List<double[]> stops = new ArrayList<>();
                    JsonArray stopList = new JsonArray();
                    for (int k = 0; k <= spans; k++) {
                        double[] s = toWgs84(a[0] + (b[0] - a[0]) * k / spans, a[1] + (b[1] - a[1]) * k / spans);
                        stops.add(s);
                        stopList.add(lngLat(s));
                    }
                    boolean eastWest = Math.abs(b[0] - a[0]) >= Math.abs(b[1] - a[1]);
                    item.addProperty("line_name", (eastWest ? "E-W " : "N-S ")
                            + Math.round((eastWest ? a[1] : a[0]) / 1000));
                    item.addProperty("station_between", spans);
                    JsonObject start = lngLat(leg.from);
                    start.addProperty("unique_id", name(leg.from, leg.first, false));
                    JsonObject end = lngLat(leg.to);
                    end.addProperty("unique_id", name(leg.to, false, leg.last));
                    item.add("start", start);
                    item.add("end", end);
                    item.add("path", list(pathEntry(stops, byMetro ? "#e53935" : "#1e88e5")));
                    item.add("point", list(stopList));
                    seconds += leg.length / (byMetro ? METRO_SPEED : BUS_SPEED);
                }
                route.add(item);
            }
            JsonObject summary = new JsonObject();
            summary.addProperty("distance", Math.round(length(legs)));
            summary.addProperty("duration", Math.round(seconds));
            route.add(summary);
            data.add(route);
        }
        return data;
    }

    private static JsonObject list(JsonElement items) {
        JsonArray array;
        if (items instanceof JsonArray) {
            array = (JsonArray) items;
        } else {
            array = new JsonArray();
            array.add(items);
        }
        JsonObject list = new JsonObject();
        list.add("list", array);
        return list;
    }

    private static JsonObject pathEntry(List<double[]> points, String strokeColor) {
        JsonArray path = new JsonArray();
        for (double[] p : points) {
            path.add(lngLat(p));
        }
        JsonObject entry = new JsonObject();
        entry.add("path", path);
        JsonObject metadata = new JsonObject();
        metadata.addProperty("strokeColor", strokeColor);
        entry.add("metadata", metadata);
        return entry;
    }

    private static JsonObject stop(double[] p, String name) {
        JsonObject stop = lngLat(p);
        JsonObject metadata = new JsonObject();
        metadata.addProperty("name", name);
        stop.add("metadata", metadata);
        return stop;
    }

    private static JsonObject lngLat(double[] p) {
        JsonObject o = new JsonObject();
        o.addProperty("lng", p[0]);
        o.addProperty("lat", p[1]);
        return o;
    }

    private static String position(double[] p) {
        return String.format(Locale.US, "[%.6f,%.6f]", p[0], p[1]);
    }

    /**
     * The origin and destination by the names the parsers look for, any other place by its
     * position.
     */
    private static String name(double[] p, boolean origin, boolean destination) {
        if (origin) {
            return ORIGIN;
        }
        if (destination) {
            return DESTINATION;
        }
        return String.format(Locale.US, "%.5f, %.5f", p[1], p[0]);
    }

    private static String routeName(List<Leg> legs) {
        StringBuilder name = new StringBuilder();
        for (Leg leg : legs) {
            if (name.length() > 0) {
                name.append(" then ");
            }
            name.append(sector(leg.bearing));
        }
        return name.toString();
    }

    private static int privateFare(double metres) {
        return 5000 + 500 * (int) Math.ceil(5 * metres / 1000);
    }

    /**
     * The routing screen's modifier: 0 u-turn, 1..3 sharp, plain and slight right, 4 straight,
     * 5..7 slight, plain and sharp left.
     */
    private static int directionsModifier(double turn) {
        double a = Math.abs(turn);
        boolean right = turn > 0;
        if (a < 20) return 4;
        if (a < 60) return right ? 3 : 5;
        if (a < 120) return right ? 2 : 6;
        if (a < 170) return right ? 1 : 7;
        return 0;
    }

    /**
     * Degrees from one heading to the next, clockwise positive, in (-180, 180].
     */
    private static double turn(double from, double to) {
        double d = (to - from) % 360;
        if (d > 180) d -= 360;
        if (d <= -180) d += 360;
        return d;
    }

    private static String sector(double bearing) {
        double b = ((bearing % 360) + 360) % 360;
        return SECTORS[(int) Math.round(b / 45.0) % 8];
    }

    /**
     * Compass bearing from one point (lng, lat) to another, in the map projection.
     */
    static double bearing(double[] from, double[] to) {
        double[] a = toMercator(from[0], from[1]);
        double[] b = toMercator(to[0], to[1]);
        return (Math.toDegrees(Math.atan2(b[0] - a[0], b[1] - a[1])) + 360) % 360;
    }

    /**
     * Metres on the sphere between two points (lng, lat).
     */
    static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[1] - a[1]);
        double dLng = Math.toRadians(b[0] - a[0]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static double[] toMercator(double lng, double lat) {
        return new double[]{
                EARTH_RADIUS * Math.toRadians(lng),
                EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2))};
    }

    static double[] toWgs84(double x, double y) {
        return new double[]{
                Math.toDegrees(x / EARTH_RADIUS),
                Math.toDegrees(2 * Math.atan(Math.exp(y / EARTH_RADIUS)) - Math.PI / 2)};
    }

    /**
     * Google's encoded polyline (latitude first, 1e5).
     */
    static String polyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[1] * 1e5);
            long lng = Math.round(p[0] * 1e5);
            encodeValue(out, lat - lastLat);
            encodeValue(out, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(StringBuilder out, long value) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    /**
     * The routing screen's geometry wrapping: first and last characters swapped, Base64, then the
     * first and last characters of that swapped again.
     */
    static String rotate(String text) {
        return swapEnds(Base64.getEncoder().encodeToString(swapEnds(text).getBytes(StandardCharsets.UTF_8)));
    }

    private static String swapEnds(String s) {
        if (s.length() < 2) {
            return s;
        }
        return s.charAt(s.length() - 1) + s.substring(1, s.length() - 1) + s.charAt(0);
    }

    static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
