/*
 * Offers routing helpers: the travel modes and road categories, building routing-mode options from
 * resources, and turning a server routing response into a Route. parseRoute reads the res object,
 * shows the server's first message when error is non-zero, otherwise sends the data to the parser
 * for the chosen mode, and drops routes marked invalid.
 */
package org.zenvevex.neshan.routing.directions;

import android.content.Context;
import android.content.res.TypedArray;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.routing.offline.route.RouteJsonParser;
import org.zenvevex.neshan.traffic.shiraz.R;

public class RoutingUtils {

    /**
     * Constant names must match the strings in the routing_types resource exactly, because
     * loadRoutingOptions converts them with valueOf.
     */
    public enum RoutingType {
        ROUTING_TYPE_WALK,
        ROUTING_TYPE_BIKE,
        ROUTING_TYPE_CAR,
        ROUTING_TYPE_TAXI,
        ROUTING_TYPE_BUS
    }

    /**
     * Each road category carries a display label and a speed limit; the motorway, trunk and
     * primary links get a lower limit than their main road, e.g. motorway 80 and motorway_link 60,
     * while secondary and tertiary links keep 50.
     */
    public enum RoadType {
        motorway("آزادراه", 80),
        motorway_link("آزادراه", 60),

        trunk("بزرگراه", 70),
        trunk_link("بزرگراه", 50),

        primary("بلوار", 70),
        primary_link("بلوار", 50),

        secondary("خیابان", 50),
        secondary_link("خیابان", 50),

        tertiary("خیابان", 50),
        tertiary_link("خیابان", 50),

        unclassified("نامشخص", 80),

        residential("کوچه", 35),
        living_street("کوچه", 35),
        service("خیابان", 50);


        private final int speedLimit;
        private final String label;

        /**
         * Arguments come label first, speed limit second, the reverse of the field order.
         */
        RoadType(String label, int speedLimit) {
            this.speedLimit = speedLimit;
            this.label = label;
        }

        public int getSpeedLimit() {
            return speedLimit;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Builds one RoutingOption per non-null entry of routing_types, in the array's order, so the
     * resource controls which modes appear and in what sequence. A name that matches no
     * RoutingType makes valueOf throw IllegalArgumentException, which leaves this method.
     */
    public static List<RoutingOption> loadRoutingOptions(Context context) {
        List<RoutingOption> routingOptionList = new ArrayList<>();
        TypedArray routingTypesArray = context.getResources().obtainTypedArray(R.array.routing_types);

        for (int i = 0; i < routingTypesArray.length(); i++) {

            if (routingTypesArray.getString(i) != null) {
                RoutingType routingType = RoutingType.valueOf(routingTypesArray.getString(i));

                switch (routingType) {
                    case ROUTING_TYPE_WALK: {
                        // Every option gets small and large icons, a color, a label, option text
                        // and default arrays, its type and a bool resource; the last argument is
                        // true only for car and bus.
                        routingOptionList.add(
                                new RoutingOption(R.drawable.ic_directions_walk_white_18dp, R.drawable.ic_directions_walk_white_24dp, R.color.routing_walk,
                                        R.string.walk, R.array.walk_options_texts, R.array.walk_options_defaults, routingType,
                                        R.bool.routing_walk_option_selection_mode_checked,
                                        false
                                )
                        );
                    }
                    break;

                    case ROUTING_TYPE_BIKE: {
                        routingOptionList.add(
                                new RoutingOption(R.drawable.ic_directions_bike_white_18dp, R.drawable.ic_directions_bike_white_24dp, R.color.routing_bike,
                                        R.string.bike, R.array.bike_options_texts, R.array.bike_options_defaults, routingType,
                                        R.bool.routing_bike_option_selection_mode_checked,
                                        false
                                )
                        );
                    }
                    break;

                    case ROUTING_TYPE_CAR: {
                        routingOptionList.add(
                                new RoutingOption(R.drawable.ic_directions_car_white_18dp, R.drawable.ic_directions_car_white_24dp, R.color.routing_car,
                                        R.string.car, R.array.car_options_texts, R.array.car_options_defaults, routingType,
                                        R.bool.routing_car_option_selection_mode_checked,
                                        true
                                )
                        );
                    }
                    break;

                    case ROUTING_TYPE_TAXI: {
                        routingOptionList.add(
                                new RoutingOption(R.drawable.ic_directions_taxi_white_18dp, R.drawable.ic_directions_taxi_white_24dp, R.color.routing_taxi,
                                        R.string.taxi, R.array.taxi_options_texts, R.array.taxi_options_defaults, routingType,
                                        R.bool.routing_taxi_option_selection_mode_checked,
                                        false
                                )
                        );
                    }
                    break;

                    case ROUTING_TYPE_BUS: {
                        routingOptionList.add(
                                new RoutingOption(R.drawable.ic_directions_bus_white_18dp, R.drawable.ic_directions_bus_white_24dp, R.color.routing_bus, R.string.bus,
                                        R.array.bus_options_texts, R.array.bus_options_defaults, routingType,
                                        R.bool.routing_bus_option_selection_mode_checked,
                                        true
                                )
                        );
                    }
                    break;
                }

            }
        }

        // Recycled only after the loop, since the TypedArray cannot be read once recycled.
        routingTypesArray.recycle();
        return routingOptionList;
    }

    /**
     * Returns null when the server reports an error, when any parse step throws, or when the
     * parsed route is invalid.
     */
    public static Route parseRoute(Context context, JSONObject response, RoutingType routingType) {
        Route mapRoute = null;
        try {
            // A response without res or error throws JSONException here; the outer catch turns
            // that into a null result.
            if (response.getJSONObject("res").getInt("error") == 0) {
                switch (routingType) {
                    case ROUTING_TYPE_CAR:
                        // The offline branch needs the flag both present and true; a missing flag
                        // sends the route to the online car parser.
                        if (response.getJSONObject("res").has("offline") && response.getJSONObject("res").getBoolean("offline")) {
                            mapRoute = new RouteJsonParser().parse(context, response.getJSONObject("res"));
                        } else {
                            mapRoute = RouteParser.parseCarRoute(context, response.getJSONObject("res").getJSONObject("data"));
                        }
                        break;
                    case ROUTING_TYPE_WALK:
                    case ROUTING_TYPE_BIKE:
                        // Walking and bike routes use the plain car parser on the "data" object.
                        mapRoute = RouteParser.parsePlainCarRoute(context, response.getJSONObject("res").getJSONObject("data"));
                        break;
                    case ROUTING_TYPE_BUS:
                        // Bus data is read as an array, the other modes' data as an object; a
                        // value of the other kind throws JSONException and yields null.
                        mapRoute = RouteParser.parseBusRoute(context, response.getJSONObject("res").getJSONArray("data"));
                        break;
                    case ROUTING_TYPE_TAXI:
                        // The taxi parser receives the whole res object rather than its data.
                        mapRoute = RouteParser.parseTaxiRoute(context, response.getJSONObject("res"));
                        break;
                }
                if (mapRoute != null && mapRoute.isInvalid()) {
                    mapRoute = null;
                }
            } else {
                try {
                    // Shows the text of the first server message; if the message array is missing
                    // or empty, the inner catch logs it and null is still returned.
                    Toast.makeText(context, response.getJSONObject("res").getJSONArray("message").getJSONObject(0).getString("text"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mapRoute;
    }
}
