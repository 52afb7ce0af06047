/*
 * Models one public-transport leg of a route: walk, bus, metro or BRT. The constructor reads
 * section.type to pick the mode, then parses the fields for that mode. Walk legs take a distance
 * and destination. Bus and metro legs take a line name, station count, start and end ids, stroke
 * color, a projected polyline and stop markers. getDescription, getDuration and the marker icon
 * all switch on the same mode, and BRT legs get only their mode set, so their other fields keep
 * defaults.
 */
package org.zenvevex.neshan.routing.route;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.util.BitmapConverter;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.styles.LineStyleBuilder;
import org.zenvevex7.styles.MarkerStyleBuilder;
import org.zenvevex7.utils.BitmapUtils;
import org.zenvevex7.vectorelements.Line;
import org.zenvevex7.vectorelements.Marker;
import org.zenvevex7.wrappedcommons.MapPosVector;

public class TransitSegment implements RouteSegment {

    enum TransitMode {
        WALK,
        BUS,
        METRO,
        BRT
    }

    private final Context context;
    private int distance;
    private String destination;
    private TransitMode mode;
    private String lineName;
    private int stationsBetween;
    private String startId;
    /**
     * Hex color string from the path metadata; while it is null, getColor2 uses the theme color.
     */
    private String strokeColor;
    private Line line = null;
    private final List<Marker> markers = new ArrayList<>();

    /**
     * All parsing happens in the constructor; a missing key throws JSONException and no segment is
     * created.
     */
    public TransitSegment(Context context, JSONObject data) throws JSONException {
        this.context = context;
        parseSection(data);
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
        // BRT falls to the default and returns 0, which is not a drawable id.
        switch (mode) {
            case WALK:
                return R.drawable.ic_directions_walk;
            case BUS:
                return R.drawable.ic_directions_bus;
            case METRO:
                return R.drawable.ic_directions_transit;
            default:
                return 0;
        }
    }

    @Override
    public String getDescription() {
        switch (mode) {
            case WALK:
                // Rounds to the nearest hundred with halves going up: 149 gives 100 and 150 gives
                // 200.
                int rounded = 100 * ((distance + 50) / 100);
                // Destinations containing the checked word use the first template; all others use
                // the second, which names a station.
                if (destination.contains("مقصد")) {
                    return String.format("حدود %s متر به سمت %s پیاده روی کنید.",
                            highlightNumber(rounded), highlightText(destination));
                } else {
                    return String.format("حدود %s  متر به سمت ایستگاه %s  پیاده روی کنید",
                            highlightNumber(rounded), highlightText(destination));
                }
            case BUS:
                // Bus, metro and BRT share one argument order: start id, line name, station count,
                // destination.
                return String.format("در ایستگاه %s سوار اتوبوس  خط  %s شده و پس از گذشت  %s ایستگاه در ایستگاه %s از اتوبوس  پیاده شوید.", highlightName(startId), highlightName(lineName), highlightNumber(stationsBetween), highlightText(destination));
            case METRO:
                return String.format("در ایستگاه %s سوار متروی خط %s شده و پس از گذشت %s ایستگاه، در ایستگاه %s از مترو پیاده شوید.", highlightName(startId), highlightName(lineName), highlightNumber(stationsBetween), highlightText(destination));
            case BRT:
                return String.format("در ایستگاه %s سوار BRT  خط  %s شده و پس از گذشت  %s ایستگاه در ایستگاه %s از BRT  پیاده شوید.", highlightName(startId), highlightName(lineName), highlightNumber(stationsBetween), highlightText(destination));
            default:
                return null;
        }
    }

    private void parseSection(JSONObject data) throws JSONException {
        JSONObject section = data.getJSONObject("section");
        // toUpperCase maps the JSON type onto the enum; an unknown type throws
        // IllegalArgumentException rather than JSONException.
        mode = TransitMode.valueOf(section.getString("type").toUpperCase());
        // There is no BRT case, so such legs keep null ids, names and color and get no line or
        // markers.
        switch (mode) {
            case WALK:
                parseWalkTarget(data);
                break;
            case BUS:
                parseBusDetails(data);
                break;
            case METRO:
                parseMetroDetails(data);
                break;
        }
    }

    /**
     * All three highlight helpers wrap the value in the same bold green font tag that
     * RouteStep.Detail uses.
     */
    private String highlightNumber(int number) {
        return "<font color='#10c074'><b>" + String.valueOf(number) + "</b></font>";
    }

    private String highlightText(String text) {
        return "<font color='#10c074'><b>" + text + "</b></font>";
    }

    private String highlightName(String text) {
        return "<font color='#10c074'><b>" + text + "</b></font>";
    }

    /**
     * strokeColor must be read before parseLinePath, which colors the polyline through getColor2.
     */
    private void parseMetroDetails(JSONObject data) throws JSONException {
        lineName = data.getString("line_name");
        stationsBetween = data.getInt("station_between");
        startId = data.getJSONObject("start").getString("unique_id");
        destination = data.getJSONObject("end").getString("unique_id");
        strokeColor = data.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONObject("metadata").getString("strokeColor");
        parseLinePath(data);
        parseStopPoints(data);
    }

    private void parseLinePath(JSONObject data) throws JSONException {
        // Draws only when path is non-null; the stretch factor of 5 here differs from
        // BaseSegment's 0.
        if (!data.isNull("path")) {
            JSONArray paths = data.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONArray("path");
            MapPosVector posVector = new MapPosVector();
            for (int i = 0; i < paths.length(); i++) {
                MapPos pos = new MapPos(paths.getJSONObject(i).getDouble("lng"), paths.getJSONObject(i).getDouble("lat"));
                MapPos newPos = MapView.projection.fromWgs84(pos);
                posVector.add(newPos);
            }
            LineStyleBuilder styleBuilder = new LineStyleBuilder();
            styleBuilder.setColor(new org.zenvevex7.graphics.Color(getColor2()));
            styleBuilder.setWidth(5);
            styleBuilder.setStretchFactor(5);
            line = new Line(posVector, styleBuilder.buildStyle());
        }
    }

    /**
     * Same field layout and call order as parseMetroDetails.
     */
    private void parseBusDetails(JSONObject data) throws JSONException {
        lineName = data.getString("line_name");
        stationsBetween = data.getInt("station_between");
        startId = data.getJSONObject("start").getString("unique_id");
        destination = data.getJSONObject("end").getString("unique_id");
        strokeColor = data.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONObject("metadata").getString("strokeColor");
        parseLinePath(data);
        parseStopPoints(data);
    }

    private void parseStopPoints(JSONObject data) throws JSONException {
        // Each stop with a non-null lat becomes a marker; entries with a null lat are skipped, so
        // there can be fewer markers than list entries.
        if (!data.isNull("point")) {
            JSONArray points = data.getJSONObject("point").getJSONArray("list");
            for (int i = 0; i < points.length(); i++) {
                if (points.getJSONObject(i).isNull("lat")) continue;
                MapPos rawPos = new MapPos(points.getJSONObject(i).getDouble("lng"), points.getJSONObject(i).getDouble("lat"));
                MapPos pos = MapView.projection.fromWgs84(rawPos);
                MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                markerStyleBuilder.setSize(20);
                // The icon depends on mode, which parseSection sets before any details are parsed.
                markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(getIconBitmap()));
                markerStyleBuilder.setHideIfOverlapped(false);
                Marker locationMarker = new Marker(pos, markerStyleBuilder.buildStyle());
                markers.add(locationMarker);
            }
        }
    }

    /**
     * Modes other than bus and metro, BRT included, use the flag drawable.
     */
    private Bitmap getIconBitmap() {
        Bitmap bitmap;
        switch (mode) {
            case WALK:
                bitmap = BitmapConverter.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_flag));
                break;
            case BUS:
                bitmap = BitmapConverter.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_marker_bus));
                break;
            case METRO:
                bitmap = BitmapConverter.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_marker_metro));
                break;
            default:
                bitmap = BitmapConverter.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_flag));
        }
        return bitmap;
    }

    private void parseWalkTarget(JSONObject data) throws JSONException {
        // "end" is either a plain string used directly as the destination or an object whose
        // unique_id is used; distance comes from section.distance either way.
        if (data.get("end").getClass() == String.class || data.getJSONObject("end").getString("unique_id") == null) {
            JSONObject section = data.getJSONObject("section");
            distance = section.getInt("distance");
            destination = data.getString("end");
        } else {
            JSONObject section = data.getJSONObject("section");
            distance = section.getInt("distance");
            destination = data.getJSONObject("end").getString("unique_id");
        }
    }

    @Override
    public int getColor2() {
        int color;
        try {
            if (strokeColor == null) {
                color = context.getResources().getColor(R.color.theme_color);
            } else {
                // Keeps the RGB from strokeColor and forces alpha 0xa0, 160 of 255; for example,
                // "#2196f3" gives 0xa02196f3, and a parse failure falls back to the theme color.
                color = 0xa0000000 | (android.graphics.Color.parseColor(strokeColor) & 0xffffff);
            }
        } catch (Exception e) {
            e.printStackTrace();
            color = context.getResources().getColor(R.color.theme_color);
        }
        return color;
    }

    /**
     * Transit legs carry no prices or step groups; both getters return null, not empty lists.
     */
    @Override
    public List<RouteStep.Detail> getPrices() {
        return null;
    }

    @Override
    public List<RouteStep> getSteps() {
        return null;
    }
}
