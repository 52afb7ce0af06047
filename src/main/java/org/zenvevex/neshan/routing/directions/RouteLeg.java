/*
 * Turns one leg of a taxi route response into a RouteSegment that either describes a walk or a
 * taxi ride. The constructor parses the leg right away. For a taxi leg, parsing fills the name
 * fields, builds the path line and its outline, adds start and end markers and collects price
 * captions. For a walk leg, it keeps only the rounded distance and the end name. The getters then
 * serve the icon, description, colour and map elements from that state.
 */
package org.zenvevex.neshan.routing.directions;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.geometry.GeoPoint;
import org.zenvevex.map.util.BitmapConverter;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.graphics.Color;
import org.zenvevex7.styles.LineStyle;
import org.zenvevex7.styles.LineStyleBuilder;
import org.zenvevex7.styles.MarkerStyle;
import org.zenvevex7.styles.MarkerStyleBuilder;
import org.zenvevex7.utils.BitmapUtils;
import org.zenvevex7.vectorelements.Line;
import org.zenvevex7.vectorelements.Marker;
import org.zenvevex7.wrappedcommons.MapPosVector;

/**
 * Parse the individual leg json and create a class structure from it
 */
public class RouteLeg implements RouteSegment {

    /**
     * Chosen from the leg's "type" string after upper-casing it, so "walk" and "Walk" both map to
     * WALK.
     */
    enum LegType {
        WALK,
        TAXI
    }

    /**
     * Stays empty for walk legs; taxi legs add exactly a start marker and an end marker.
     */
    private final List<Marker> markers = new ArrayList<>();
    /**
     * Stays null for walk legs and for taxi legs whose "path" is null, so callers of getLine and
     * getOutlineLine must allow for null.
     */
    private Line line = null;
    private Line outlineLine = null;
    private final Context context;
    private LegType type;
    /**
     * Set only for walk legs; it is the rounded "dist" value.
     */
    private int distance;
    private String startName;
    private String endName;
    private String routeName;
    /**
     * Raw colour text from the taxi metadata; it stays null for walk legs, so getColor3 falls back
     * to the theme colour.
     */
    private String strokeColor;
    private final List<RouteCaptions.StyledCaption> prices = new ArrayList<>();

    public RouteLeg(Context context, JSONObject leg)
            throws JSONException {
        this.context = context;
        parseLeg(leg);
    }

    private void parseLeg(JSONObject leg)
            throws JSONException {
        // Enum.valueOf throws IllegalArgumentException for any type other than walk or taxi, and
        // that exception escapes the constructor.
        type = LegType.valueOf(leg.getString("type").toUpperCase());

        switch (type) {
            case WALK:
                parseWalkLeg(leg);
                break;
            case TAXI:
                parseTaxiLeg(leg);
                break;
        }
    }

    private void parseTaxiLeg(JSONObject leg) throws JSONException {
        // Only the first entry of path.list supplies the route name and colour.
        JSONObject taxiMetaData = leg.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONObject("metadata");
        routeName = taxiMetaData.getString("name");
        // strokeColor must be set before buildLines, because buildLines styles the lines through
        // getColor3().
        strokeColor = taxiMetaData.getString("strokeColor");

        startName = leg.getJSONObject("start").getJSONObject("metadata").getString("name");
        endName = leg.getJSONObject("end").getJSONObject("metadata").getString("name");

        // buildLines needs strokeColor, so it runs after the metadata reads; markers and prices
        // come after it.
        buildLines(leg);
        addMarkers(leg);
        parsePrices(leg);
    }

    private void parsePrices(JSONObject leg) throws JSONException {
        // Each price entry must be an array, and its elements 0 and 1 become one StyledCaption; an
        // empty array adds nothing.
        JSONArray pricesArray = leg.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONArray("price");
        if (pricesArray.length() > 0) {
            for (int i = 0; i < pricesArray.length(); i++) {
                prices.add(new RouteCaptions.StyledCaption(pricesArray.getJSONArray(i).getString(0), pricesArray.getJSONArray(i).getString(1)));
            }
        }
    }

    private void addMarkers(JSONObject leg) throws JSONException {

        // add start taxi location
        MapPos startPoint = MapView.projection.fromWgs84(new MapPos(leg.getJSONObject("start").getDouble("lng"), leg.getJSONObject("start").getDouble("lat")));
        // One style is built here and shared by both markers: size 20, still shown when it
        // overlaps other elements.
        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
        markerStyleBuilder.setSize(20);
        markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(createTaxiBitmap()));
        markerStyleBuilder.setHideIfOverlapped(false);
        MarkerStyle markerStyle = markerStyleBuilder.buildStyle();
        Marker startMarker = new Marker(new GeoPoint(startPoint), markerStyle);
        markers.add(startMarker);

        // add end taxi location
        MapPos endPoint = MapView.projection.fromWgs84(new MapPos(leg.getJSONObject("end").getDouble("lng"), leg.getJSONObject("end").getDouble("lat")));
        // Reuses the start marker's style, so both ends show the taxi icon.
        Marker endMarker = new Marker(endPoint, markerStyle);
        markers.add(endMarker);

    }

    private void buildLines(JSONObject leg) throws JSONException {
        // A null "path" skips line building entirely, leaving both lines null.
        if (!leg.isNull("path")) {
            JSONArray path = leg.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONArray("path");
            MapPosVector lineCoordinates = new MapPosVector();
            for (int i = 0; i < path.length(); i++) {
                // JSON points give lng as x and lat as y; each one is projected from WGS84 into
                // the map's projection.
                MapPos point = new MapPos(path.getJSONObject(i).getDouble("lng"), path.getJSONObject(i).getDouble("lat"));
                lineCoordinates.add(MapView.projection.fromWgs84(point));
            }
            line = new Line(lineCoordinates, createLineStyle(getColor3()));
            // Shares the coordinates and colour of the main line but uses width 20 against the
            // main line's 5.
            outlineLine = new Line(lineCoordinates, createOutlineStyle(getColor3()));
        }
    }

    public LineStyle createLineStyle(int lineColor) {
        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        lineStyleBuilder.setColor(new Color(lineColor));
        lineStyleBuilder.setWidth(5);
        lineStyleBuilder.setStretchFactor(5);
        return lineStyleBuilder.buildStyle();
    }

    public LineStyle createOutlineStyle(int lineColor) {
        LineStyleBuilder outlineStyleBuilder = new LineStyleBuilder();
        outlineStyleBuilder.setColor(new Color(lineColor));
        outlineStyleBuilder.setWidth(20);
        outlineStyleBuilder.setStretchFactor(5);
        return outlineStyleBuilder.buildStyle();
    }

    private Bitmap createTaxiBitmap() {
        // Loads the taxi drawable through the context and converts it to an Android bitmap for the
        // marker style.
        return BitmapConverter.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_marker_taxi));
    }

    private void parseWalkLeg(JSONObject leg)
            throws JSONException {
        // Distance is rounded to the nearest whole unit, e.g. 123.6 becomes 124.
        distance = (int) Math.round(leg.getDouble("dist"));
        endName = leg.getJSONObject("end").getJSONObject("metadata").getString("name");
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
    public Line getOutlineLine() {
        return outlineLine;
    }

    @Override
    public int getIconResId() {
        switch (type) {
            case WALK:
                return R.drawable.ic_directions_walk;
            case TAXI:
                return R.drawable.ic_directions_taxi;
        }
        // Needed for compilation only; parseLeg always sets type to WALK or TAXI or throws.
        return 0;
    }

    @Override
    public String getDescription() {
        // Walk text takes the distance and end name; taxi text takes the start name, route name
        // and end name in that order.
        if (type == LegType.WALK) {
            return String.format(context.getString(R.string.routing_taxi_walk_new), distance, endName);
        } else {
            return String.format(context.getString(R.string.taxi_routing_taxi_new), startName, routeName, endName);

        }
    }

    @Override
    public int getColor3() {
        int lineColor;
        try {
            // The parsed alpha is replaced by 0xA0; e.g. "#FF0000" gives 0xFFFF0000, masked to
            // 0x00FF0000, then ORed to 0xA0FF0000.
            if (strokeColor != null)
                lineColor = android.graphics.Color.parseColor(strokeColor) & 0x00FFFFFF | 0xA0000000;
            else
                lineColor = context.getResources().getColor(R.color.theme_color);
        } catch (Exception e) {
            // Any failure, such as a malformed colour string, falls back to the theme colour
            // rather than failing.
            e.printStackTrace();
            lineColor = context.getResources().getColor(R.color.theme_color);
        }
        return lineColor;
    }

    @Override
    public List<RouteCaptions.StyledCaption> getPrices() {
        // Returns the internal list itself, so changes made by callers affect this leg.
        return prices;
    }

}
