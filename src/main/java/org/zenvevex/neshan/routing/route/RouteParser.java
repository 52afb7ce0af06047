/*
 * Converts the "data" array of a routing response into a list of routes, each a list of
 * RouteSegment objects, with one static method per travel mode. Every method walks the outer array
 * route by route and builds segments from the inner JSON. Bus, taxi and bike parsing let a
 * JSONException escape to the caller, while car parsing catches failures per route. Taxi parsing
 * reuses car parsing when the private-taxi option is saved as on.
 */
package org.zenvevex.neshan.routing.route;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import org.zenvevex.neshan.widget.RoutingOptionsPopup;

public class RouteParser {

    public static List<List<RouteSegment>> parseBus(Context context, JSONArray data) throws JSONException {
        List<List<RouteSegment>> result = new ArrayList<>();

        for (int n = 0; n < data.length(); n++) {
            List<RouteSegment> steps = new ArrayList<>();
            // The inner bound stops one short, so the last element of each route array never
            // becomes a TransitSegment, and an inner array of length 1 yields an empty route.
            for (int i = 0; i < data.getJSONArray(n).length() - 1; i++) {
                steps.add(new TransitSegment(context, data.getJSONArray(n).getJSONObject(i)));
            }

            result.add(steps);
        }

        return result;
    }

    public static List<List<RouteSegment>> parseCar(Context context, JSONArray data) {
        List<List<RouteSegment>> result = new ArrayList<>();

        for (int n = 0; n < data.length(); n++) {
            try {
                List<RouteSegment> steps = new ArrayList<>();
                // Each car route keeps its data in its first object: "instruction" holds one entry
                // per step and "point.list" holds the matching marker positions, read at the same
                // index i.
                JSONArray instructions = data.getJSONArray(n).getJSONObject(0).getJSONArray("instruction");
                for (int i = 0; i < instructions.length()-1; i++) {
                    BaseSegment step = new BaseSegment(context, instructions.getJSONArray(i));
                    step.addMarker(data.getJSONArray(n).getJSONObject(0).getJSONObject("point").getJSONArray("list").getJSONObject(i), i);
                    steps.add(step);
                }

                // The path and price groups are parsed only onto the first segment; if the route
                // produced no segments, get(0) throws and the catch below drops just this route
                // while the others are still parsed.
                BaseSegment step = (BaseSegment) steps.get(0);
                step.parsePath(data.getJSONArray(n).getJSONObject(0));
                if(data.getJSONArray(n).getJSONObject(0).has("price"))
                    step.parseStepGroups(data.getJSONArray(n).getJSONObject(0).getJSONArray("price"));

                result.add(steps);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static List<List<RouteSegment>> parseTaxi(Context context, JSONArray data) throws JSONException {
        List<List<RouteSegment>> result;

        // The "PRIVATE_TAXI" option, false when unsaved, makes taxi routes be read in the car
        // format, including its per-route error handling.
        if (RoutingOptionsPopup.loadOption(context, "PRIVATE_TAXI", false)) {
            result = parseCar(context, data);
        } else {
            result = new ArrayList<>();
            for (int n = 0; n < data.length(); n++) {
                List<RouteSegment> steps = new ArrayList<>();
                for (int i = 0; i < data.getJSONArray(n).length(); i++) {
                    steps.add(new TaxiSegment(context, data.getJSONArray(n).getJSONObject(i)));
                }

                result.add(steps);
            }
        }

        return result;
    }

    public static List<List<RouteSegment>> parseBike(Context context, JSONArray data) throws JSONException {
        List<List<RouteSegment>> result = new ArrayList<>();

        for (int n = 0; n < data.length(); n++) {
            List<RouteSegment> steps = new ArrayList<>();
            JSONArray instructions = data.getJSONArray(n).getJSONObject(0).getJSONArray("instruction");
            // Every instruction is used here, and instruction i is paired with entry i of both
            // "path.list" and "point.list"; a shorter list makes getJSONObject throw and aborts
            // the whole parse.
            for (int i = 0; i < instructions.length(); i++) {
                BikeSegment step = new BikeSegment(context, instructions.getJSONArray(i),
                        data.getJSONArray(n).getJSONObject(0).getJSONObject("path").getJSONArray("list").getJSONObject(i));
                step.addMarker(data.getJSONArray(n).getJSONObject(0).getJSONObject("point").getJSONArray("list").getJSONObject(i), i);
                steps.add(step);
            }

            result.add(steps);
        }

        return result;
    }
}
