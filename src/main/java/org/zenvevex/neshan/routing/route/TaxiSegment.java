/*
 * Builds one segment of a taxi route from a JSON object whose "type" is "taxi" or "walk". The
 * constructor parses immediately: taxi segments get a colored line along the path, a marker at the
 * start, a price list and names for the description, while walk segments keep only their rounded
 * distance and end name. The RouteSegment getters then return these fields, with the description
 * and color chosen by the type.
 */
package org.zenvevex.neshan.routing.route;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.geometry.GeoPoint;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.util.BitmapConverter;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.graphics.Color;
import org.zenvevex7.styles.LineStyleBuilder;
import org.zenvevex7.styles.MarkerStyle;
import org.zenvevex7.styles.MarkerStyleBuilder;
import org.zenvevex7.utils.BitmapUtils;
import org.zenvevex7.vectorelements.Line;
import org.zenvevex7.vectorelements.Marker;
import org.zenvevex7.wrappedcommons.MapPosVector;

public class TaxiSegment implements RouteSegment {

    private final List<Marker> markers = new ArrayList<>();
    private final Context context;
    /**
     * Stays null for walk segments, and for taxi segments whose "path" is null.
     */
    private Line line = null;
    private StepType type;
    private String startName;
    private String endName;
    private int distance;
    private String routeName;
    /**
     * Null for walk segments, which makes getColor2 fall back to the theme color.
     */
    private String strokeColor;
    private final List<RouteStep.Detail> prices = new ArrayList<>();

    public TaxiSegment(Context context, JSONObject data) throws JSONException {
        this.context = context;
        parseSegment(data);
    }

    private void parseSegment(JSONObject data) throws JSONException {
        // The string is upper-cased to match the enum names, so "taxi" and "Taxi" both give TAXI;
        // any other value makes valueOf throw IllegalArgumentException, which escapes the
        // constructor and the parser.
        type = StepType.valueOf(data.getString("type").toUpperCase());

        switch (type) {
            case TAXI:
                parseTaxi(data);
                break;

            case WALK:
                parseWalk(data);
                break;
        }
    }

    private void parseTaxi(JSONObject data) throws JSONException {

        // Route name, color, path and prices all come from the first entry of "path.list"; later
        // entries are not read.
        JSONObject info = data.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONObject("metadata");

        routeName = info.getString("name");
        // strokeColor must be set before addLine runs, because the line color is read through
        // getColor2.
        strokeColor = info.getString("strokeColor");

        startName = data.getJSONObject("start").getJSONObject("metadata").getString("name");
        endName = data.getJSONObject("end").getJSONObject("metadata").getString("name");

        addLine(data);
        addMarker(data);
        parsePrices(data);
    }

    private void parsePrices(JSONObject data) throws JSONException {
        JSONArray priceObjects = data.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONArray("price");

        if (priceObjects.length() > 0) {
            for (int i = 0; i < priceObjects.length(); i++) {
                // Each price entry is a two-element array whose elements become the two Detail
                // values in order.
                prices.add(new RouteStep.Detail(priceObjects.getJSONArray(i).getString(0), priceObjects.getJSONArray(i).getString(1)));
            }
        }
    }

    private void addMarker(JSONObject data) throws JSONException {
        // The marker sits at the segment's start; JSON lng/lat become X/Y before projecting from
        // WGS84 to map coordinates.
        MapPos pos = MapView.projection.fromWgs84(new MapPos(data.getJSONObject("start").getDouble("lng"), data.getJSONObject("start").getDouble("lat")));
        MarkerStyleBuilder markerStyleCreator = new MarkerStyleBuilder();
        markerStyleCreator.setSize(20);
        markerStyleCreator.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(createMarkerBitmap()));
        markerStyleCreator.setHideIfOverlapped(false);
        MarkerStyle markerStyle = markerStyleCreator.buildStyle();
        Marker marker = new Marker(new GeoPoint(pos), markerStyle);

        markers.add(marker);
    }

    private void addLine(JSONObject data) throws JSONException {
        if (!data.isNull("path")) {
            JSONArray points = data.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONArray("path");

            MapPosVector poses = new MapPosVector();
            for (int i = 0; i < points.length(); i++) {
                poses.add(MapView.projection.fromWgs84(new MapPos(points.getJSONObject(i).getDouble("lng"), points.getJSONObject(i).getDouble("lat"))));
            }

            LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
            lineStyleBuilder.setColor(new Color(getColor2()));
            lineStyleBuilder.setWidth(5);
            lineStyleBuilder.setStretchFactor(5);
            line = new Line(poses, lineStyleBuilder.buildStyle());
        }
    }

    private Bitmap createMarkerBitmap() {
        return BitmapConverter.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_marker_bus));
    }

    private void parseWalk(JSONObject data) throws JSONException {
        distance = (int) Math.round(data.getDouble("dist"));
        endName = data.getJSONObject("end").getJSONObject("metadata").getString("name");
    }

    @Override
    public List<Marker> getMarkers() {
        return markers;
    }

    @Override
    public Line getLine() {
        return line;
    }

    @Override
    public int getDuration() {
        // Taxi segments carry no duration, so this is always 0.
        return 0;
    }

    @Override
    public String getDescription() {
        // Walk descriptions use the distance and end name; taxi ones use the start, route and end
        // names.
        return type == StepType.WALK ?
                String.format(context.getString(R.string.routing_taxi_walk), distance, endName) :
                String.format(context.getString(R.string.taxi_routing_taxi), startName, routeName, endName);
    }

    @Override
    public int getColor2() {
        int color;
        try {
            if (strokeColor == null) {
                color = context.getResources().getColor(R.color.theme_color);
            } else {
                // The mask replaces the alpha byte with 0xa0 and keeps the RGB bytes, so "#ff0000"
                // gives 0xa0ff0000; a string parseColor rejects lands in the catch and uses the
                // theme color.
                color = 0xa0000000 | (0x00ffffff & android.graphics.Color.parseColor(strokeColor));
            }
        }catch (Exception e) {
            e.printStackTrace();
            color = context.getResources().getColor(R.color.theme_color);
        }
        return color;
    }

    @Override
    public List<RouteStep.Detail> getPrices() {
        return prices;
    }

    @Override
    public List<RouteStep> getSteps() {
        // Taxi segments have no sub-steps; callers get null rather than an empty list.
        return null;
    }

    enum StepType {
        WALK, TAXI
    }
}
