/*
 * Turns a JSON payload of route steps into a Route for display. parse reads the "data" field as a
 * JSON array string, maps it with Gson onto RouteStep objects, and builds one RouteSegment per
 * step with its label, icon index, polylines and a flag marker for each station. All segments go
 * into a single alternative inside one Route of VehicleType.Car. parse stores the context on the
 * instance before createMarkers runs, because loadFlagBitmap needs it.
 */
package org.zenvevex.neshan.routing.offline.route;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.geometry.GeoPoint;
import org.zenvevex.map.util.BitmapConverter;
import org.zenvevex.neshan.routing.directions.Route;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.styles.MarkerStyle;
import org.zenvevex7.styles.MarkerStyleBuilder;
import org.zenvevex7.utils.BitmapUtils;
import org.zenvevex7.vectorelements.Marker;

public class RouteJsonParser {
    private Context context;

    public Route parse(Context context, JSONObject params) {
        this.context = context;

        Type listType = new TypeToken<List<RouteStep>>() {
        }.getType();
        List<RouteStep> routeList = new ArrayList<>();
        // A missing or non-string "data" field prints the JSONException and leaves routeList
        // empty, which gives a Route whose only alternative has no segments.
        try {
            routeList = new Gson().fromJson(params.getString("data"), listType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<org.zenvevex.neshan.routing.directions.RouteSegment> segments = new ArrayList<>();
        for (RouteStep routeStep : routeList) {
            RouteSegment segment = new RouteSegment(context);
            segment.setLabel(routeStep.getLabel());
            segment.setIconIndex(routeStep.getIconIndex());
            segment.buildLines(routeStep.getPoints());
            segment.setMarkers(createMarkers(routeStep.getStations()));
            segments.add(segment);
        }

        List<List<org.zenvevex.neshan.routing.directions.RouteSegment>> directions = new ArrayList<>();
        directions.add(segments);
        Route route = new Route(Route.VehicleType.Car);
        route.setRoutes(directions);

        return route;
    }

    /**
     * Each station's first and second values become a MapPos, marked with a size-20 flag that
     * stays visible when it overlaps other markers; the flag bitmap is loaded again for every
     * station.
     */
    private List<Marker> createMarkers(List<Double[]> stations) {
        List<Marker> markers = new ArrayList<>();
        for (Double[] station : stations) {
            MapPos mapPos = new MapPos(station[0], station[1]);
            MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
            markerStyleBuilder.setSize(20);
            markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(loadFlagBitmap()));
            markerStyleBuilder.setHideIfOverlapped(false);

            MarkerStyle markerStyle = markerStyleBuilder.buildStyle();

            Marker marker = new Marker(new GeoPoint(mapPos), markerStyle);
            markers.add(marker);
        }
        return markers;
    }

    private Bitmap loadFlagBitmap() {
        Drawable flag = context.getResources().getDrawable(R.drawable.ic_flag);
        return BitmapConverter.drawableToBitmap(flag);
    }
}
