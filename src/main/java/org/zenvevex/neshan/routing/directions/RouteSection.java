/*
 * Builds one leg of a transit route from a JSON section and exposes it as map elements plus a text
 * step. The constructor calls parseSection, which picks a TravelMode from section.type and fills
 * the shared fields. Metro, bus and BRT legs also build a path line, its outline and station
 * markers, while walk legs keep only a distance and an end id. getDescription later reads those
 * fields to compose an HTML-tagged Persian sentence, and getColor3 derives the line color from the
 * parsed strokeColor.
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
import org.zenvevex.map.util.BitmapConverter;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.graphics.Color;
import org.zenvevex7.styles.LineStyle;
import org.zenvevex7.styles.LineStyleBuilder;
import org.zenvevex7.styles.MarkerStyleBuilder;
import org.zenvevex7.utils.BitmapUtils;
import org.zenvevex7.vectorelements.Line;
import org.zenvevex7.vectorelements.Marker;
import org.zenvevex7.wrappedcommons.MapPosVector;

public class RouteSection implements RouteSegment {

    private final Context context;

    /**
     * Names must match section.type after upper-casing, because parseSection looks them up with
     * valueOf.
     */
    enum TravelMode {
        WALK, BUS, METRO, BRT;
    }

    private String startId;
    private String endId;
    private int distance;
    private String lineName;
    private int stationsBetween;
    private TravelMode mode;

    /**
     * Only buildMarkers fills this list, so it stays empty for walk legs; getMarkers returns this
     * same list, not a copy.
     */
    private final List<Marker> markers = new ArrayList<Marker>();
    /**
     * Both lines stay null for walk legs and whenever "path" is null.
     */
    private Line pathLine = null;
    private Line outlineLine = null;

    public RouteSection(Context context, JSONObject jObj) throws JSONException {
        this.context = context;
        parseSection(jObj);
    }

    /**
     * This must be assigned before buildPath runs, because buildPath styles both lines through
     * getColor3, which reads this field; null selects the theme color.
     */
    private String strokeColor;

    @Override
    public List<Marker> getMarkers() {
        return markers;
    }



    @Override
    public Line getLine() {
        return pathLine;
    }

    @Override
    public Line getOutlineLine() {
        return outlineLine;
    }

    @Override
    public int getIconResId() {
        // BRT has no case here and yields 0, so callers get no icon resource for it.
        switch (mode) {
            case BUS:
                return R.drawable.ic_directions_bus;
            case METRO:
                return R.drawable.ic_directions_transit;
            case WALK:
                return R.drawable.ic_directions_walk;
            default:
                return 0;
        }
    }

    @Override
    public String getDescription() {
        String out = null;
        switch (mode) {
            case WALK:
                // Rounds to the nearest hundred meters with integer math, halves going up: 149
                // gives 199/100*100 = 100, and 150 gives 200.
                int value = ((distance + 50) / 100) * 100;
                // End ids containing this word get a sentence without the station wording used in
                // the other branch.
                if (endId.contains("مقصد")) {
                    out = String.format("حدود %s متر به سمت %s پیاده روی کنید.", formatDistance(value), formatStation(endId));
                } else {
                    out = String.format("حدود %s  متر به سمت ایستگاه %s  پیاده روی کنید", formatDistance(value), formatStation(endId));

                }
                break;
            case BUS:
                // startId goes through formatLine, which produces the same markup as
                // formatStation.
                out = String.format("در ایستگاه %s سوار اتوبوس  خط  %s شده و پس از گذشت  %s ایستگاه در ایستگاه %s از اتوبوس  پیاده شوید.",
                        formatLine(startId), formatLine(lineName), formatDistance(stationsBetween), formatStation(endId));
                break;
            case BRT:
                out = String.format("در ایستگاه %s سوار BRT  خط  %s شده و پس از گذشت  %s ایستگاه در ایستگاه %s از BRT  پیاده شوید.",
                        formatLine(startId), formatLine(lineName), formatDistance(stationsBetween), formatStation(endId));
                break;
            case METRO:
                out = String.format("در ایستگاه %s سوار متروی خط %s شده و پس از گذشت %s ایستگاه، در ایستگاه %s از مترو پیاده شوید.",
                        formatLine(startId), formatLine(lineName), formatDistance(stationsBetween), formatStation(endId));
                break;
        }
        return out;
    }

    private void parseSection(JSONObject jObj) throws JSONException {
        // A type outside the enum makes valueOf throw IllegalArgumentException, which is not a
        // JSONException and so escapes the constructor's declared exception.
        mode = TravelMode.valueOf(jObj.getJSONObject("section").getString("type").toUpperCase());
        switch (mode) {
            case METRO:
                parseMetro(jObj);
                break;
            case BUS:
            case BRT:
                parseBus(jObj);
                break;
            case WALK:
                parseWalk(jObj);
                break;
        }
    }

    /**
     * All three formatters wrap the value in a green bold font tag, so descriptions carry HTML
     * markup.
     */
    private String formatDistance(int distance) {
        return "<font color='#10c074'><b>" + String.valueOf(distance) + "</b></font>";
    }

    private String formatStation(String str) {
        return "<font color='#10c074'><b>" + str + "</b></font>";
    }

    private String formatLine(String str) {
        return "<font color='#10c074'><b>" + str + "</b></font>";
    }

    private void parseMetro(JSONObject jObj) throws JSONException {
        lineName = jObj.getString("line_name");
        stationsBetween = jObj.getInt("station_between");
        startId = jObj.getJSONObject("start").getString("unique_id");
        endId = jObj.getJSONObject("end").getString("unique_id");
        // Only the first entry of path.list supplies the color, and that entry must carry
        // metadata.strokeColor or a JSONException is thrown.
        strokeColor = jObj.isNull("path") ? null : jObj.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONObject("metadata").getString("strokeColor");
        buildPath(jObj);
        buildMarkers(jObj);
    }

    private void buildPath(JSONObject jObj) throws JSONException {
        if (jObj.isNull("path")) {
            return;
        }
        // Points come from the first list entry only; each holds lat and lng, and MapPos takes
        // longitude first, then latitude, before projection to map coordinates.
        JSONArray people = jObj.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONArray("path");
        MapPosVector pathPoses = new MapPosVector();
        for (int i = 0; i < people.length(); i++) {
            MapPos pos = MapView.projection.fromWgs84(new MapPos(people.getJSONObject(i).getDouble("lng"), people.getJSONObject(i).getDouble("lat")));
            pathPoses.add(pos);
        }
        // Both lines share one position vector and one color and differ only in width, 5 against
        // 20.
        pathLine = new Line(pathPoses, createLineStyle(getColor3()));
        outlineLine = new Line(pathPoses, createOutlineStyle(getColor3()));
    }

    public LineStyle createLineStyle(int color) {
        LineStyleBuilder styleBuilder = new LineStyleBuilder();
        styleBuilder.setColor(new Color(color));
        styleBuilder.setWidth(5);
        styleBuilder.setStretchFactor(5);
        return styleBuilder.buildStyle();
    }

    public LineStyle createOutlineStyle(int color) {
        LineStyleBuilder styleBuilder = new LineStyleBuilder();
        styleBuilder.setColor(new Color(color));
        styleBuilder.setWidth(20);
        styleBuilder.setStretchFactor(5);
        return styleBuilder.buildStyle();
    }


    /**
     * Identical to parseMetro; the mode set earlier is what later changes the icons, markers and
     * wording.
     */
    private void parseBus(JSONObject jObj) throws JSONException {
        lineName = jObj.getString("line_name");
        stationsBetween = jObj.getInt("station_between");
        startId = jObj.getJSONObject("start").getString("unique_id");
        endId = jObj.getJSONObject("end").getString("unique_id");
        strokeColor = jObj.isNull("path") ? null : jObj.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONObject("metadata").getString("strokeColor");
        buildPath(jObj);
        buildMarkers(jObj);
    }

    private void buildMarkers(JSONObject jObj) throws JSONException {
        if (jObj.isNull("point")) {
            return;
        }
        // Entries with a null lat are skipped, so there can be fewer markers than listed points.
        JSONArray people = jObj.getJSONObject("point").getJSONArray("list");
        for (int i = 0; i < people.length(); i++) {
            if(!people.getJSONObject(i).isNull("lat")) {
                MapPos markerPos = MapView.projection.fromWgs84(new MapPos(people.getJSONObject(i).getDouble("lng"), people.getJSONObject(i).getDouble("lat")));

                MarkerStyleBuilder markerStyle = new MarkerStyleBuilder();
                markerStyle.setSize(20f);
                Bitmap markerbitmapbitmap = getMarkerBitmap();
                markerStyle.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(markerbitmapbitmap));
                // With overlap hiding off, markers stay drawn even where they overlap.
                markerStyle.setHideIfOverlapped(false);
                Marker markerMarker = new Marker(markerPos, markerStyle.buildStyle());
                markers.add(markerMarker);
            }
        }
    }

    private Bitmap getMarkerBitmap() {
        // BRT falls through to the default and shares the flag with walk legs.
        switch (mode) {
            case METRO:
                return BitmapConverter.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_marker_metro));
            case BUS:
                return BitmapConverter.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_marker_bus));
            case WALK:
                return BitmapConverter.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_flag));
            default:
                return BitmapConverter.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_flag));
        }
    }

    private void parseWalk(JSONObject jObj) throws JSONException {
        // "end" may be a plain string or an object. When it is an object without unique_id, the
        // value of jObj.getString("end") becomes endId. A missing "end" makes get throw.
        if (jObj.get("end").getClass() == String.class || jObj.getJSONObject("end").optString("unique_id", null) == null) {
            distance = jObj.getJSONObject("section").getInt("distance");
            endId = jObj.getString("end");
        } else {
            distance = jObj.getJSONObject("section").getInt("distance");
            endId = jObj.getJSONObject("end").getString("unique_id");
        }
    }


    @Override
    public int getColor3() {
        int argb;
        try {
            // For example, "#FF8800" becomes 0xA0FF8800; a strokeColor that parseColor rejects
            // falls back to the theme color.
            if (strokeColor == null) {
                argb = context.getResources().getColor(R.color.theme_color);
            } else {
                // keep the RGB part and apply a fixed alpha
                argb = (android.graphics.Color.parseColor(strokeColor) & 0xffffff) | 0xa0000000;
            }
        } catch (Exception e) {
            e.printStackTrace();
            argb = context.getResources().getColor(R.color.theme_color);
        }
        return argb;
    }

    @Override
    public List<RouteCaptions.StyledCaption> getPrices() {
        return null;
    }

}
