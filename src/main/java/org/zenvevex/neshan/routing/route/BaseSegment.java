/*
 * Models one driving step of a route as a map segment. The constructor parses a positional JSON
 * instruction array and builds a localized instruction string from resource arrays. Later calls
 * add the map data: parsePath or parsePathPoints builds the polyline, addMarker adds markers and
 * parseStepGroups fills named step groups. Until those calls are made, getLine and getSteps return
 * null and getMarkers is empty. Subclasses adjust behaviour through parseFields, createIconBitmap
 * and buildLineStyle.
 */
package org.zenvevex.neshan.routing.route;

import android.content.Context;
import android.content.res.TypedArray;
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
import org.zenvevex7.styles.LineStyle;
import org.zenvevex7.styles.LineStyleBuilder;
import org.zenvevex7.styles.MarkerStyle;
import org.zenvevex7.styles.MarkerStyleBuilder;
import org.zenvevex7.utils.BitmapUtils;
import org.zenvevex7.vectorelements.Line;
import org.zenvevex7.vectorelements.Marker;
import org.zenvevex7.wrappedcommons.MapPosVector;

public class BaseSegment implements RouteSegment {
    /**
     * Only setDisabled changes this, and BaseSegment never calls it, so a plain BaseSegment stays
     * enabled.
     */
    private boolean disabled = false;

    enum TurnDirection {
        N, NE, NW, S, SE, SW, E, W
    }

    /**
     * Index into the instruction resource arrays; codes 1, 10 and 11 select special wording in
     * buildInstruction.
     */
    private int turnCode;
    private String streetName;
    private String direction;
    private int exitType;

    final Context context;

    String instruction;
    private Line line = null;
    private final List<Marker> markers = new ArrayList<>();
    private String squareName;
    private ArrayList<RouteStep> stepGroups = null;

    /**
     * parseFields runs from this constructor, before any subclass field initializers, so an
     * override must not rely on subclass fields keeping values it sets; context is assigned first
     * because parsing reads resources.
     */
    public BaseSegment(Context context, JSONArray fields) throws JSONException {
        this.context = context;

        parseFields(fields);
    }

    /**
     * Projects the lat/lng object and appends a size-20 marker that stays visible when overlapped;
     * markerIndex matters only to subclass versions of createIconBitmap.
     */
    public void addMarker(JSONObject markerObject, int markerIndex) throws JSONException {
        MapPos location = new MapPos(
                markerObject.getDouble("lng"),
                markerObject.getDouble("lat")
        );

        location = MapView.projection.fromWgs84(location);

        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
        markerStyleBuilder.setSize(20);
        markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(createIconBitmap(markerIndex)));
        markerStyleBuilder.setHideIfOverlapped(false);
        MarkerStyle locationMarkerStyle = markerStyleBuilder.buildStyle();
        Marker locationMarker = new Marker(new GeoPoint(location), locationMarkerStyle);
        markers.add(locationMarker);
    }

    Bitmap createIconBitmap(int index) {
        return BitmapConverter.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_flag));
    }

    /**
     * Reads fields by position: 0 turn code, 1 street name, 3 exit type, 6 direction, and 8 an
     * optional index into squareDirection when the array has more than eight entries; a missing
     * position or wrong type throws JSONException.
     */
    void parseFields(JSONArray instruction) throws JSONException {
        turnCode = instruction.getInt(0);
        streetName = instruction.getString(1);
        exitType = instruction.getInt(3);
        direction = instruction.getString(6);
        if (instruction.length() > 8) {
            String[] squares = context.getResources().getStringArray(R.array.squareDirection);
            squareName = squares[instruction.getInt(8)];
        }
        this.instruction = buildInstruction();
    }

    /**
     * Unlike getDirectionText, an out-of-range turn code throws here instead of falling back to an
     * empty string.
     */
    private String getDirectionName() {
        return context.getResources().getStringArray(R.array.instruction_direction_name)[turnCode];
    }

    private String getDirectionText() {
        String result;
        try {
            result = context.getResources().getStringArray(R.array.instruction_direction)[turnCode];
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * Chooses the wording by turn code; for example, turn code 5 with street name "X" gives
     * instruction_direction_name[5] formatted with "X" behind the prefix word.
     */
    private String buildInstruction() {
        String result;
        // Turn code 1 with an empty name or the text "null" yields an empty instruction.
        if (turnCode == 1 && (streetName.length() == 0 || streetName.equals("null"))) {
            result = "";
        } else {
            String streetNameWithPreposition = streetName;
            // Unless the name already contains one of these place-type keywords, the prefix word
            // is added in front; the raw streetName is still used for the emptiness checks below.
            if (!streetName.equals("")
                    && !streetNameWithPreposition.contains("خیابان")
                    && !streetNameWithPreposition.contains("بلوار")
                    && !streetNameWithPreposition.contains("بزرگراه")
                    && !streetNameWithPreposition.contains("میدان")
                    && !streetNameWithPreposition.contains("چهارراه")
                    && !streetNameWithPreposition.contains("فلکه")
                    && !streetNameWithPreposition.contains("کندرو")
                    && !streetNameWithPreposition.contains("رمپ")
                    && !streetNameWithPreposition.contains("پل")
                    && !streetNameWithPreposition.contains("خارج شوید")
                    && !streetNameWithPreposition.contains("تونل")
                    && !streetNameWithPreposition.contains("دوربرگردان")
                    && !streetNameWithPreposition.contains("بن بست")
                    && !streetNameWithPreposition.contains("کوچه")) {
                streetNameWithPreposition = "خیابان " + streetNameWithPreposition;
            }
            // Turn code 11 needs both a name and a square to use the two-argument name template;
            // otherwise the text template gets only squareName, which may be null.
            if (turnCode == 11) {
                boolean hasName = streetName.length() != 0;
                if (hasName && squareName != null && squareName.length() != 0) {
                    result = String.format(getDirectionName(), squareName, streetNameWithPreposition);
                } else {
                    result = String.format(getDirectionText(), squareName);
                }
            } else if (turnCode == 10) {
                // valueOf throws IllegalArgumentException for a direction not in TurnDirection,
                // which escapes the constructor since it is not a JSONException; the enum order
                // must match the direction string array.
                TurnDirection directionEnum = TurnDirection.valueOf(direction);
                String directionName = context.getResources().getStringArray(R.array.direction)[directionEnum.ordinal()];
                result = streetName.length() != 0 ? String.format(getDirectionName(), streetNameWithPreposition, directionName) : String.format(getDirectionText(), directionName);
            } else {
                if (streetName.length() != 0) {
                    result = String.format(getDirectionName(), streetNameWithPreposition);
                } else {
                    // With no name, exit type 1 suppresses the fallback text; for example, turn
                    // code 3, an empty name and exit type 2 give instruction_direction[3]
                    // unformatted.
                    result = exitType != 1 ? getDirectionText() : "";
                }
            }
        }
        return result;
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
        // Returns the drawable resource id for this turn code from instruction_direction_icon, or
        // 0 when none is there; the TypedArray is recycled after reading.
        TypedArray icons = context.getResources().obtainTypedArray(R.array.instruction_direction_icon);
        int resourceId = icons.getResourceId(turnCode, 0);
        icons.recycle();
        return resourceId;
    }

    @Override
    public String getDescription() {
        return instruction;
    }

    @Override
    public int getColor2() {
        return context.getResources().getColor(R.color.theme_color);
    }

    @Override
    public List<RouteStep.Detail> getPrices() {
        return null;
    }

    @Override
    public List<RouteStep> getSteps() {
        return stepGroups;
    }

    /**
     * Expects data.path.list[0] to hold the point object; only that first list entry is drawn.
     */
    public void parsePath(JSONObject data) throws JSONException {
        parsePathPoints(data.getJSONObject("path").getJSONArray("list").getJSONObject(0));
    }

    /**
     * Each lat/lng entry is projected in order; an empty path leaves line null, so getLine keeps
     * returning null.
     */
    void parsePathPoints(JSONObject data) throws JSONException {
        JSONArray paths = data.getJSONArray("path");
        MapPosVector posVector = new MapPosVector();
        for (int i = 0; i < paths.length(); i++) {
            MapPos pos = new MapPos(paths.getJSONObject(i).getDouble("lng"), paths.getJSONObject(i).getDouble("lat"));
            MapPos newPos = MapView.projection.fromWgs84(pos);
            posVector.add(newPos);
        }
        if (posVector.size() != 0) {
            // semi-transparent blue (#068cf3)
            line = new Line(posVector, buildLineStyle(0xa0068cf3));
        }
    }

    /**
     * Width 5 with stretch factor 0; BikeSegment overrides this and ignores lineColor.
     */
    LineStyle buildLineStyle(int lineColor) {
        LineStyleBuilder styleBuilder = new LineStyleBuilder();
        styleBuilder.setColor(new org.zenvevex7.graphics.Color(lineColor));
        styleBuilder.setWidth(5);
        styleBuilder.setStretchFactor(0);
        return styleBuilder.buildStyle();
    }

    /**
     * Each group array holds its name at index 0 followed by [label, value] pairs, and calling
     * again replaces the previous list; for example, ["A", ["fare","5000"]] gives step A with one
     * detail.
     */
    public void parseStepGroups(JSONArray jStepGroups) throws JSONException {
        stepGroups = new ArrayList<>();
        for (int i = 0; i < jStepGroups.length(); i++) {
            JSONArray jStepGroup = jStepGroups.getJSONArray(i);
            RouteStep st = new RouteStep(jStepGroup.getString(0));
            for (int j = 1; j < jStepGroup.length(); j++) {
                st.details.add(new RouteStep.Detail(
                        jStepGroup.getJSONArray(j).getString(0),
                        jStepGroup.getJSONArray(j).getString(1)
                ));
            }
            stepGroups.add(st);
        }
    }

    boolean isEnabled() {
        return !disabled;
    }

    void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
