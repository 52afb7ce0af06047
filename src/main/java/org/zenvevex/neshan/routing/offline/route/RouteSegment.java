/*
 * Implements the directions RouteSegment for one offline route step: it holds the step's markers,
 * label and icon index, and builds two polylines over the same points. buildLines must run before
 * getLine or getOutlineLine, which otherwise return null, and setMarkers must run before
 * getMarkers. The icon and color lookups go through the Context given at construction.
 */
package org.zenvevex.neshan.routing.offline.route;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.List;

import org.zenvevex.neshan.routing.directions.RouteCaptions;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.graphics.Color;
import org.zenvevex7.styles.LineStyle;
import org.zenvevex7.styles.LineStyleBuilder;
import org.zenvevex7.vectorelements.Line;
import org.zenvevex7.vectorelements.Marker;
import org.zenvevex7.wrappedcommons.MapPosVector;

public class RouteSegment implements org.zenvevex.neshan.routing.directions.RouteSegment {

    private List<Marker> markers;
    private Line mainLine;
    private Line outlineLine;
    private final Context context;
    private String label;
    private int iconIndex;

    public RouteSegment(Context context) {
        this.context = context;
    }

    public void setMarkers(List<Marker> markers) {
        this.markers = markers;
    }

    /**
     * Each point's first and second values become a MapPos, and both lines share the one vector:
     * the main line is 5 wide with alpha 0xA0, and the outline is 20 wide with alpha 0xB0.
     */
    public void buildLines(List<Double[]> points) {
        MapPosVector mapPosVector = new MapPosVector();

        for (Double[] point : points) {
            MapPos mapPos = new MapPos(point[0], point[1]);
            mapPosVector.add(mapPos);
        }

        // Colors are ARGB with partial transparency.
        mainLine = new Line(mapPosVector, createMainStyle(0xA0068CF3));

        outlineLine = new Line(mapPosVector, createOutlineStyle(0xB0FF7400));
    }

    public LineStyle createMainStyle(int color) {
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

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public List<Marker> getMarkers() {
        return markers;
    }

    @Override
    public Line getLine() {
        return mainLine;
    }

    @Override
    public Line getOutlineLine() {
        return outlineLine;
    }

    public void setIconIndex(int iconIndex) {
        this.iconIndex = iconIndex;
    }

    /**
     * Looks iconIndex up in the instruction_direction_icon_new array and falls back to resource id
     * 11 when that slot holds no resource; the TypedArray is recycled before returning, as Android
     * requires for obtained arrays.
     */
    @Override
    public int getIconResId() {
        TypedArray styledAttributes = context.getResources().obtainTypedArray(R.array.instruction_direction_icon_new);
        int resId = styledAttributes.getResourceId(iconIndex, 11);
        styledAttributes.recycle();
        return resId;
    }

    @Override
    public String getDescription() {
        return label;
    }

    /**
     * Always returns null, so callers must handle a segment without prices.
     */
    @Override
    public List<RouteCaptions.StyledCaption> getPrices() {
        return null;
    }

    @Override
    public int getColor3() {
        return context.getResources().getColor(R.color.theme_color);
    }
}
