/*
 * Turns one step of a server route, given as a JSON object with short keys, into map graphics and
 * display text. parse reads the fields, Base64-decoding the text ones, decodes the step geometry
 * into a route line and a wider outline line through setPolyline, and adds one flag marker at the
 * step location. The caption, navigation text and action text are rebuilt on each call from
 * Android string arrays indexed by type, modifier, bearing and roundabout exit, so the context is
 * read for resources long after construction.
 */
package org.zenvevex.neshan.routing.directions;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.geometry.GeoPoint;
import org.zenvevex.map.android.view.MapView;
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

public class RouteInstruction implements RouteSegment {

    /**
     * Kept for resource lookups on every text, icon and color request, not only during parsing.
     */
    final Context context;

    private String bearing;
    /**
     * Index into the caption and navigation arrays and selector for their switch statements; every
     * instruction has one since t is required.
     */
    private int type;
    /**
     * 0 unless the m key is present; indexes the modifier name arrays and, for most types, the
     * icon array.
     */
    private int modifier;
    /**
     * Only set when m is present; it holds the wording from the modifires array that buildCaption
     * uses.
     */
    private String modifierName;
    /**
     * 0 unless e is present; values 0 to 8 pick a roundabout exit name, larger values leave the
     * exit name empty.
     */
    private int exitNumber;
    private String destination;
    private String roadName;
    private String refName;
    /**
     * Base64-decoded text from y, or null when y is absent or empty.
     */
    private String time;
    private int distance;
    private int duration;

    /**
     * parse adds exactly one marker, from the l key.
     */
    final private List<Marker> markers = new ArrayList<>();
    /**
     * Both stay null when g is absent or empty, since only setPolyline assigns them.
     */
    private Line routeLine = null, outlineLine = null;


    public RouteInstruction(Context context, JSONObject object) throws JSONException {
        this.context = context;
        parse(object);
    }

    public int getDuration() {
        return duration;
    }

    public int getDistance() {
        return distance;
    }

    public String getTime() {
        return time;
    }

    @Override
    public List<Marker> getMarkers() {
        return markers;
    }

    @Override
    public Line getLine() {
        return routeLine;
    }

    @Override
    public Line getOutlineLine() {
        return outlineLine;
    }

    public String getRoadName() {
        return roadName;
    }

    public int getType() {
        return type;
    }

    public int getModifier() {
        return modifier;
    }

    /**
     * Rebuilt from resources on each call rather than cached.
     */
    public String getText() {
        return buildNavigationText();
    }

    public String getActionText() {
        return buildNavigationVoiceText();
    }
    /**
     * Picks an index into instruction_direction_icon_new: types 2 and 3 use fixed entries 8 and 9,
     * types 10 and 11 share entry 10, and every other type, 0 included, uses the modifier. For
     * example type 3 gives entry 9 whatever the modifier, and type 0 with modifier 5 gives entry
     * 5.
     */
    @Override
    public int getIconResId() {
        int type = this.type;
        int icon = 0;
        int direction = modifier;

        if (type != 0) {
            switch (type) {
                case 2:
                    direction = 8;
                    break;
                case 3:
                    direction = 9;
                    break;
                case 10:
                case 11:
                    direction = 10;
                    break;
                default:
                    direction = modifier;
                    break;
            }
        }

        TypedArray icons = context.getResources().obtainTypedArray(R.array.instruction_direction_icon_new);
        // When the entry at that index holds no resource, getResourceId returns the default 11
        // itself, not the id stored at index 11.
        icon = icons.getResourceId(direction, 11);
        // The TypedArray must not be read after recycle, so the id is taken out before this call.
        icons.recycle();

        return icon;
    }

    @Override
    public String getDescription() {
        return buildCaption();
    }

    @Override
    public int getColor3() {
        return context.getResources().getColor(R.color.theme_color);
    }

    /**
     * Instructions carry no prices; this returns null rather than an empty list, so callers of
     * getPrices must check for null.
     */
    @Override
    public List<RouteCaptions.StyledCaption> getPrices() {
        return null;
    }

    /**
     * Keys b, ds, n, t and l are required: getString or getInt throws JSONException when one is
     * missing, and the exception leaves the constructor. Decoded Base64 bytes become Strings in
     * the platform default charset.
     */
    protected void parse(JSONObject object) throws JSONException {
        bearing = object.getString("b");
        destination = new String(Base64.decode(object.getString("ds"), Base64.DEFAULT));
        if (object.has("m")) {
            modifier = object.getInt("m");
            // A modifier outside the modifires array range throws ArrayIndexOutOfBoundsException
            // here, not JSONException.
            modifierName = context.getResources().getStringArray(R.array.modifires)[modifier];
        }
        roadName = new String(Base64.decode(object.getString("n"), Base64.DEFAULT));
        type = object.getInt("t");
        if (object.has("e"))
            exitNumber = object.getInt("e");
        if (object.has("rn")) {
            refName = new String(Base64.decode(object.getString("rn"), Base64.DEFAULT));
        }
        // An empty g is skipped because setPolyline needs at least two characters to unrotate.
        if (object.has("g") && !object.getString("g").equals(""))
            setPolyline(object.getString("g"));
        if (object.has("y") && !object.getString("y").equals(""))
            time = new String(Base64.decode(object.getString("y"), Base64.DEFAULT));
        if (object.has("rd"))
            distance = Integer.parseInt(new String(Base64.decode(object.getString("rd"), Base64.DEFAULT)));
        if (object.has("du"))
            duration = Integer.parseInt(new String(Base64.decode(object.getString("du"), Base64.DEFAULT)));
        addMarker(object.getString("l"));
    }

    /**
     * Expects text like [51.4,35.7]: brackets are dropped, the first number becomes x and the
     * second y of a WGS84 position, matching the longitude-first order setPolyline uses, and the
     * shared MapView.projection converts it. Fewer than two values throw
     * ArrayIndexOutOfBoundsException.
     */
    private void addMarker(String point) {
        point = point.replace("[", "").replace("]", "");
        String[] coord = point.split(",");
        MapPos markerLocation = MapView.projection.fromWgs84(new MapPos(Double.parseDouble(coord[0]), Double.parseDouble(coord[1])));
        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
        markerStyleBuilder.setSize(20);
        markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(createFlagBitmap(modifier)));
        // The flag stays visible even when it overlaps other map elements.
        markerStyleBuilder.setHideIfOverlapped(false);
        MarkerStyle markerStyle = markerStyleBuilder.buildStyle();
        markers.add(new Marker(new GeoPoint(markerLocation), markerStyle));
    }

    protected Bitmap createFlagBitmap(int id) {
        return BitmapConverter.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_flag));
    }

    /**
     * Builds the caption returned by getDescription. Both templates for type are loaded before the
     * switch, so every type, even one the switch ignores, must be a valid index in both caption
     * arrays; types the switch does not list, such as 12 or 13, return an empty string.
     */
    private String buildCaption() {

        Map<String, String> bearings = new HashMap<>();
        String caption = "";
        String captionWithoutRoad = context.getResources().getStringArray(R.array.instruction_caption_without_name)[type];
        String captionWithRoad = context.getResources().getStringArray(R.array.instruction_caption_with_name)[type];

        // Each bearings entry is key|value, split on the pipe into a map looked up by the b code;
        // an entry without a pipe throws ArrayIndexOutOfBoundsException.
        String[] bearingsPairs = context.getResources().getStringArray(R.array.bearings);
        String exitName = "";
        if (exitNumber < 9)
            exitName = context.getResources().getStringArray(R.array.roundabout_exit)[exitNumber];
        for (String pair : bearingsPairs) {
            String split[] = pair.split("\\|");
            bearings.put(split[0], split[1]);
        }

        switch (type) {
            case 0:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // Modifier 4 switches to the type 1 templates, which take only the road name;
                // other modifiers fill in modifierName, after the road name when there is one.
                if(modifier == 4){
                    captionWithoutRoad = context.getResources().getStringArray(R.array.instruction_caption_without_name)[1];
                    captionWithRoad = context.getResources().getStringArray(R.array.instruction_caption_with_name)[1];

                    caption = "".equals(roadName) ? captionWithoutRoad
                            : String.format(captionWithRoad, roadName);
                }
                else{
                    caption = "".equals(roadName) ? String.format(captionWithoutRoad, modifierName)
                            : String.format(captionWithRoad, roadName, modifierName);
                }
                break;
            case 1:
                caption = "".equals(roadName)? captionWithoutRoad
                        : String.format(captionWithRoad, roadName);
                break;

            case 2:
                caption = "".equals(roadName) ? String.format(captionWithoutRoad, bearings.get(bearing))
                        : String.format(captionWithRoad, bearings.get(bearing), roadName);
                break;
            case 3:
            case 15:
                caption = captionWithRoad;
                break;

            case 10:
                caption = "".equals(roadName) ? String.format(captionWithoutRoad, exitName)
                        : String.format(captionWithRoad, roadName, exitName);
                break;
            case 11:
                // With no ref name, the road-less case uses template 16 of the without-name array
                // and passes modifier and exit; with a ref name, template 16 of the with-name
                // array also receives refName. A non-empty road selects this type's own templates
                // with the road name as last argument.
                if (refName == null || "".equals(refName)) {
                    caption = "".equals(roadName) ? String.format(context.getResources().getStringArray(R.array.instruction_caption_without_name)[16], modifierName, exitName)
                            : String.format(captionWithoutRoad, modifierName, exitName, roadName);
                } else {
                    caption = "".equals(roadName) ? String.format(context.getResources().getStringArray(R.array.instruction_caption_with_name)[16], modifierName, refName, exitName)
                            : String.format(captionWithRoad, modifierName, refName, exitName, roadName);
                }
                break;
            case 14:
                // Modifier 8 selects the without-name template even though both branches pass
                // destination and road name.
                if (modifier == 8){
                    caption = String.format(captionWithoutRoad, destination, roadName);
                }
                else{
                    caption = String.format(captionWithRoad, destination, roadName);
                }
                break;
        }

        return caption;
    }

    /**
     * Builds the text returned by getText; it mirrors buildCaption with the navigation arrays, but
     * type 11 omits the modifier and, when exitNumber is 0, uses fixed inline text instead of the
     * arrays.
     */
    private String buildNavigationText() {

        Map<String, String> bearings = new HashMap<>();
        String navigation = "";

        String captionWithoutRoad = context.getResources().getStringArray(R.array.instruction_navigation_without_name)[type];
        String captionWithRoad = context.getResources().getStringArray(R.array.instruction_navigation_with_name)[type];
        // Uses the navigator_modifiers wording locally. The modifierName field and captions keep
        // the modifires wording.
        String modifierName = context.getResources().getStringArray(R.array.navigator_modifiers)[modifier];
        String[] bearingsPairs = context.getResources().getStringArray(R.array.bearings);
        String exitName = "";
        if (exitNumber < 9)
            exitName = context.getResources().getStringArray(R.array.roundabout_exit)[exitNumber];
        for (String pair : bearingsPairs) {
            String split[] = pair.split("\\|");
            bearings.put(split[0], split[1]);
        }

        switch (type) {
            case 0:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                if(modifier == 4) {
                    captionWithoutRoad = context.getResources().getStringArray(R.array.instruction_navigation_without_name)[1];
                    captionWithRoad = context.getResources().getStringArray(R.array.instruction_navigation_with_name)[1];

                    navigation = "".equals(roadName) ? captionWithoutRoad
                            : String.format(captionWithRoad, roadName);
                }
                else {
                    navigation = "".equals(roadName) ? String.format(captionWithoutRoad, modifierName)
                            : String.format(captionWithRoad, roadName, modifierName);
                }
                break;
            case 1:
                navigation = "".equals(roadName)? captionWithoutRoad
                        : String.format(captionWithRoad, roadName);
                break;

            case 2:
                navigation = "".equals(roadName) ? String.format(captionWithoutRoad, bearings.get(bearing))
                        : String.format(captionWithRoad, bearings.get(bearing), roadName);
                break;
            case 3:
            case 15:
                navigation = captionWithRoad;
                break;

            case 10:
                navigation = "".equals(roadName) ? String.format(captionWithoutRoad, exitName)
                        : String.format(captionWithRoad, roadName, exitName);
                break;
            case 11:
                // exitNumber stays 0 when e is absent, so a type 11 step without an exit falls to
                // the fixed text, with the road name inserted when there is one.
                if(exitNumber > 0) {
                    if (refName == null || "".equals(refName)) {
                        navigation = "".equals(roadName) ? String.format(context.getResources().getStringArray(R.array.instruction_navigation_without_name)[16], exitName)
                                : String.format(captionWithoutRoad, exitName, roadName);
                    }
                    else{
                        navigation = "".equals(roadName) ? String.format(context.getResources().getStringArray(R.array.instruction_navigation_with_name)[16], refName, exitName)
                                : String.format(captionWithRoad, refName, exitName, roadName);
                    }
                }
                else{
                    navigation = "".equals(roadName) ? "وارد میدان، شوید."
                            : String.format(" واردِ %s شوید.", roadName);
                }
                break;
            case 14:
                if (modifier == 8){
                    navigation = String.format(captionWithoutRoad, destination, roadName);
                }
                else{
                    navigation = String.format(captionWithRoad, destination, roadName);
                }
                break;
        }

        return navigation;
    }

    /**
     * Builds the text returned by getActionText; only the without-name navigation templates are
     * used, so the road name appears only for type 11 and type 14.
     */
    private String buildNavigationVoiceText() {

        Map<String, String> bearings = new HashMap<>();
        String navigation = "";

        String captionWithoutRoad = context.getResources().getStringArray(R.array.instruction_navigation_without_name)[type];
        // Uses the navigator_modifiers wording locally, in the same way as buildNavigationText.
        String modifierName = context.getResources().getStringArray(R.array.navigator_modifiers)[modifier];

        String[] bearingsPairs = context.getResources().getStringArray(R.array.bearings);
        String exitName = "";
        if (exitNumber < 9)
            exitName = context.getResources().getStringArray(R.array.roundabout_exit)[exitNumber];
        for (String pair : bearingsPairs) {
            String split[] = pair.split("\\|");
            bearings.put(split[0], split[1]);
        }

        switch (type) {
            case 0:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // Modifier 4 again takes the type 1 template, here used as is without formatting.
                if(modifier == 4) {
                    captionWithoutRoad = context.getResources().getStringArray(R.array.instruction_navigation_without_name)[1];
                    navigation = captionWithoutRoad;
                }
                else {
                    navigation = String.format(captionWithoutRoad, modifierName);
                }
                break;
            case 1:
                navigation = captionWithoutRoad;
                break;

            case 2:
                navigation = String.format(captionWithoutRoad, bearings.get(bearing));
                break;
            case 3:
            case 15:
                navigation = captionWithoutRoad;
                break;

            case 10:
                navigation = String.format(captionWithoutRoad, exitName);
                break;
            case 11:
                if(exitNumber > 0) {
                    navigation = "".equals(roadName) ? String.format(context.getResources().getStringArray(R.array.instruction_navigation_without_name)[16], exitName)
                            : String.format(captionWithoutRoad, exitName, roadName);
                }
                else{
                    navigation = "".equals(roadName) ? "وارد میدان، شوید."
                            : String.format(" واردِ %s شوید.", roadName);
                }
                break;
            // Unlike the other two builders, type 14 ignores modifier 8 and always uses the
            // without-name template.
            case 14:
                navigation = String.format(captionWithoutRoad, destination, roadName);
                break;
        }

        return navigation;
    }

    // Decodes an encoded polyline (precision 1e5) into the route lines
    public void setPolyline(String encodedCoord) {
        // The g value is first unscrambled by unrotateBase64 and only then treated as a polyline
        // string.
        encodedCoord = unrotateBase64(encodedCoord);
        double precision = Math.pow(10, 5);
        int len = encodedCoord.length();
        int index = 0;
        int lat = 0;
        int lng = 0;
        MapPosVector polylinePoints = new MapPosVector();
        // Each point is two varints, latitude then longitude: a character minus 63 gives 5 data
        // bits plus the 0x20 continuation bit, the low bit of the result marks a negative zigzag
        // value, and each value is a delta added to the running total. For example AB gives lat
        // delta 1 and lng delta -2, the point 0.00001, -0.00002 in degrees.
        while (index < len) {
            int b;
            int shift = 0;
            int result = 0;
            do {
                // A string cut off inside a value makes charAt throw
                // StringIndexOutOfBoundsException.
                b = encodedCoord.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encodedCoord.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // MapPos takes longitude first, then latitude, before projection into map coordinates.
            polylinePoints.add(MapView.projection.fromWgs84(new MapPos(((double) lng / precision), (double) lat / precision)));
        }

        // Both lines are built from the same point vector; only their style width and color
        // differ, 5 for the route and 20 for the outline.
        routeLine = new Line(polylinePoints, createRouteStyle(0xA0068CF3));
        outlineLine = new Line(polylinePoints, createOutlineStyle(0xA000E5FF));
    }

    public LineStyle createRouteStyle(int color) {
        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        lineStyleBuilder.setColor(new Color(color));
        lineStyleBuilder.setWidth(5);
        lineStyleBuilder.setStretchFactor(0);
        return lineStyleBuilder.buildStyle();
    }

    public LineStyle createOutlineStyle(int color) {
        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        lineStyleBuilder.setColor(new Color(color));
        lineStyleBuilder.setWidth(20);
        lineStyleBuilder.setStretchFactor(0);
        return lineStyleBuilder.buildStyle();
    }

    // Swaps first and last characters, Base64-decodes, then swaps them again
    private String unrotateBase64(String encoded) {
        int len = encoded.length();
        // For example XabcY becomes YabcX; the string must have at least two characters both
        // before and after decoding, or substring throws.
        encoded = encoded.substring(len - 1) + encoded.substring(1, len - 1) + encoded.substring(0, 1);
        encoded = new String(Base64.decode(encoded, Base64.DEFAULT));
        len = encoded.length();
        encoded = encoded.substring(len - 1) + encoded.substring(1, len - 1) + encoded.substring(0, 1);
        return encoded;
    }
}
