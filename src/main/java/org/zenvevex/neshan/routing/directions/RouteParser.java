/*
 * Static parsers that turn server routing responses into Route objects, one method per response
 * format. Each alternative route becomes a list of RouteSegment objects, and these lists are
 * collected into a list of lists on the Route. The two car formats differ only in whether their
 * text fields are Base64 encoded. The taxi parser reads a saved preference to choose between
 * handing the payload to the car parser and building RouteLeg lists itself.
 */
package org.zenvevex.neshan.routing.directions;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.traffic.shiraz.R;

public class RouteParser {

    /**
     * Build BUS Route from provided route object
     *
     * @param context Application context
     * @see Route
     */
    public static Route parseBusRoute(Context context, JSONArray busArray)
            throws JSONException {
        Route outputRoute = new Route(Route.VehicleType.Bus);
        List<List<RouteSegment>> routesList = new ArrayList<>();

        for (int i = 0; i < busArray.length(); i++) {
            List<RouteSegment> sectionsList = new ArrayList<>();
            // The bound stops one short, so the last element of each inner array is never parsed;
            // with 4 elements, only indices 0 to 2 become sections.
            for (int j = 0; j < busArray.getJSONArray(i).length() - 1; j++) {
                sectionsList.add(new RouteSection(context, busArray.getJSONArray(i).getJSONObject(j)));
            }
            routesList.add(sectionsList);
        }
        outputRoute.setRoutes(routesList);
        return outputRoute;
    }

    /**
     * Build CAR route from provided route object
     *
     * @param context Application context
     * @see Route
     */
    public static Route parseCarRoute(Context context, JSONObject route)
            throws JSONException {
        List<List<RouteSegment>> routesList = new ArrayList<>();
        Route outputRoute = new Route(Route.VehicleType.Car);
        // getString throws if "s" is missing; any value other than exactly "Ok" returns null
        // before any route is read.
        String status = route.getString("s");

        //Validate object
        if (!status.equals("Ok"))
            return null;

        JSONArray routesArray = route.getJSONArray("r");
        // The arrays are sized to all routes and filled by index. A route that throws is left out
        // of routesList, but its slots keep whatever was written before the throw.
        String colors[] = new String[routesArray.length()];
        String routeNames[] = new String[routesArray.length()];

        for (int i = 0; i < routesArray.length(); i++) {
            try {
                List<RouteSegment> sectionsList = new ArrayList<>();
                // Name and colour come from the first leg, fields "ds" and "s", Base64-decoded
                // into strings with the platform default charset.
                routeNames[i] = new String(Base64.decode(routesArray.getJSONObject(i).getJSONArray("lg").getJSONObject(0).getString("ds"), Base64.DEFAULT));
                colors[i] = new String(Base64.decode(routesArray.getJSONObject(i).getJSONArray("lg").getJSONObject(0).getString("s"), Base64.DEFAULT));
                int duration = 0;
                // "du" is optional and duration stays 0 without it; a non-numeric decoded value
                // throws NumberFormatException, which the catch below handles.
                if (routesArray.getJSONObject(i).getJSONArray("lg").getJSONObject(0).has("du"))
                    duration = Integer.parseInt(new String(Base64.decode(routesArray.getJSONObject(i).getJSONArray("lg").getJSONObject(0).getString("du"), Base64.DEFAULT)));
                JSONArray steps = routesArray.getJSONObject(i).getJSONArray("lg").getJSONObject(0).getJSONArray("st");
                for (int j = 0; j < steps.length(); j++) {
                    RouteInstruction instruction = new RouteInstruction(context, steps.getJSONObject(j));
                    // The "geo" polyline is attached only to the first instruction of each route.
                    if (j == 0 && routesArray.getJSONObject(i).has("geo"))
                        instruction.setPolyline(routesArray.getJSONObject(i).getString("geo"));
                    sectionsList.add(instruction);
                }
                routesList.add(sectionsList);
                // These setters run after every successful route with the same arrays, so the
                // duration left at the end is that of the last successful route.
                outputRoute.setColors(colors);
                outputRoute.setRouteNames(routeNames);
                outputRoute.setRoutes(routesList);
                outputRoute.setDuration(duration);
            } catch (Exception ex) {
                // A failing route marks the whole Route failed, but the loop goes on to the next
                // route instead of aborting.
                outputRoute.setFailed(true);
                ex.printStackTrace();
                outputRoute.setFailed(true);
                //If code reaches here, It means something, somewhere has gone wrong.
            }
        }

        // "p" is optional and lies outside the try, so a malformed price entry throws out of the
        // method. The outer index is per alternative, and each inner pair is decoded into a
        // two-element array.
        if (route.has("p")) {
            JSONArray prices = route.getJSONArray("p");
            List<List<String[]>> price = new ArrayList<>();
            for (int i = 0; i < prices.length(); i++) {
                List<String[]> inner = new ArrayList<>();
                JSONArray in = prices.getJSONArray(i);
                for (int j = 0; j < in.length(); j++) {
                    inner.add(new String[]{new String(Base64.decode(in.getJSONArray(j).getString(0), Base64.DEFAULT)), new String(Base64.decode(in.getJSONArray(j).getString(1), Base64.DEFAULT))});
                }
                price.add(inner);
            }
            outputRoute.setAlternatives(price);
        }
        return outputRoute;
    }


    /**
     * Build TAXI Route from provided route object
     *
     * @param context Application context
     * @see Route
     */
    public static Route parseTaxiRoute(Context context, JSONObject route)
            throws JSONException {
        Route outputRoute;

        // Get Taxi Options
        TypedArray taxiOptionsText = context.getResources().obtainTypedArray(R.array.taxi_options_texts);
        TypedArray taxiOptionsDefaults = context.getResources().obtainTypedArray(R.array.taxi_options_defaults);

        // Get User's Default Taxi Option
        if (taxiOptionsText.length() > 0 && taxiOptionsDefaults.length() > 0) {
            SharedPreferences mPrefs = context.getSharedPreferences("ROUTING", Context.MODE_PRIVATE);
            // The preference key is the MD5 of the first option's text; if nothing is saved, the
            // first default boolean is used.
            boolean defaultTaxiSelected = mPrefs.getBoolean(StringUtils.md5(taxiOptionsText.getString(0)), taxiOptionsDefaults.getBoolean(0, false));
            // Both typed arrays are recycled before parsing starts, in each branch.
            taxiOptionsText.recycle();
            taxiOptionsDefaults.recycle();

            // When true, "data" must be an object in the car format, and the result may be null if
            // its status is not "Ok".
            if (defaultTaxiSelected)
                outputRoute = parseCarRoute(context, route.getJSONObject("data"));
            else {
                outputRoute = new Route(Route.VehicleType.Taxi);

                // Otherwise "data" must be an array of alternatives, each an array of leg objects.
                JSONArray routes = route.getJSONArray("data");
                List<List<RouteSegment>> sectionsOutput = new ArrayList<>();

                //Get a list of available taxi routes
                for (int i = 0; i < routes.length(); i++) {
                    List<RouteSegment> legsList = new ArrayList<>();

                    //For each taxi get all legs
                    for (int j = 0; j < routes.getJSONArray(i).length(); j++) {
                        // Each leg is parsed in its constructor; any JSONException it throws
                        // escapes this method.
                        legsList.add(new RouteLeg(context, routes.getJSONArray(i).getJSONObject(j)));
                    }
                    sectionsOutput.add(legsList);
                }
                outputRoute.setRoutes(sectionsOutput);
            }
        } else {
            // If either resource array is empty, the preference is not read and the leg format is
            // always used.
            taxiOptionsText.recycle();
            taxiOptionsDefaults.recycle();
            outputRoute = new Route(Route.VehicleType.Taxi);

            JSONArray routes = route.getJSONArray("data");
            List<List<RouteSegment>> sectionsOutput = new ArrayList<>();

            //Get a list of available taxi routes
            for (int i = 0; i < routes.length(); i++) {
                List<RouteSegment> legsList = new ArrayList<>();

                //For each taxi get all legs
                for (int j = 0; j < routes.getJSONArray(i).length(); j++) {
                    legsList.add(new RouteLeg(context, routes.getJSONArray(i).getJSONObject(j)));
                }
                sectionsOutput.add(legsList);
            }
            outputRoute.setRoutes(sectionsOutput);
        }

        return outputRoute;
    }

    /**
     * Build CAR route from provided route object whose texts are not Base64 encoded
     *
     * @param context Application context
     * @see Route
     */
    public static Route parsePlainCarRoute(Context context, JSONObject route)
            throws JSONException {

        List<List<RouteSegment>> routesList = new ArrayList<>();
        Route outputRoute = new Route(Route.VehicleType.Car);
        String status = route.getString("s");

        //Validate object
        if (!status.equals("Ok"))
            return null;

        JSONArray routesArray = route.getJSONArray("r");
        String colors[] = new String[routesArray.length()];
        String routeNames[] = new String[routesArray.length()];

        for (int i = 0; i < routesArray.length(); i++) {

            try {
                List<RouteSegment> sectionsList = new ArrayList<>();
                // Same layout as the Base64 car format, but the fields are read as plain strings;
                // duration and prices are not read.
                routeNames[i] = routesArray.getJSONObject(i).getJSONArray("lg").getJSONObject(0).getString("ds");
                colors[i] = routesArray.getJSONObject(i).getJSONArray("lg").getJSONObject(0).getString("s");
                JSONArray steps = routesArray.getJSONObject(i).getJSONArray("lg").getJSONObject(0).getJSONArray("st");
                for (int j = 0; j < steps.length(); j++) {
                    // Steps become ColoredSection objects here instead of RouteInstruction
                    // objects, and no polyline is attached.
                    ColoredSection section = new ColoredSection(context, steps.getJSONObject(j));
                    sectionsList.add(section);
                }
                routesList.add(sectionsList);
                outputRoute.setColors(colors);
                outputRoute.setRouteNames(routeNames);
                outputRoute.setRoutes(routesList);
            } catch (Exception ex) {
                // As in the Base64 variant, a failing route is skipped and the Route is marked
                // failed while the loop continues.
                ex.printStackTrace();
                //If code reaches here, It means something, somewhere has gone wrong.
                outputRoute.setFailed(true);

            }
        }
        return outputRoute;
    }
}
