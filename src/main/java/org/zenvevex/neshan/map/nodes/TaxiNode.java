/*
 * Draws a line-shaped feature, such as a route, as styled Line elements rather than a marker. The
 * constructor places the node at the geometry's interior point and keeps the geometry. addToMap
 * and addHighlighted both go through addLines, which flattens the geometry into LineGeometry
 * pieces and adds one Line per piece, all with one shared style. The colors are ARGB ints whose
 * 0x70 alpha makes the lines partly see-through.
 */
package org.zenvevex.neshan.map.nodes;

import android.content.Context;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex7.core.MapPos;
import org.zenvevex7.datasources.LocalVectorDataSource;
import org.zenvevex7.geometry.LineGeometry;
import org.zenvevex7.graphics.Color;
import org.zenvevex7.styles.LineJointType;
import org.zenvevex7.styles.LineStyle;
import org.zenvevex7.styles.LineStyleBuilder;
import org.zenvevex7.vectorelements.Line;
import org.zenvevex7.wrappedcommons.MapPosVector;

public class TaxiNode extends POINode {

    /**
     * Blue at alpha 0x70 (112 of 255). addToMap resets color to this value before drawing.
     */
    protected  int defaultColor = 0x700000FF;
    protected  int color = defaultColor;
    private Geometry geometry;

    /**
     * geometry must be non-null, since its interior point becomes the node's position.
     */
    public TaxiNode(int id, Geometry geometry, String name, String description, String icon, String label) {
        super(id, new MapPos(
                geometry.getInteriorPoint().getX(),
                geometry.getInteriorPoint().getY())
                , name, description, icon, label);
        setGeometry(geometry);
    }


    /**
     * Draws the lines again in translucent gray, and color stays gray until addToMap resets it.
     * Lines added earlier remain in the data source.
     */
    public void addHighlighted(Context context, LocalVectorDataSource localVectorDataSource) {
        color = 0x70666666;
        addLines(localVectorDataSource, color);
    }

    private void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    /**
     * Package-private so that subclasses such as MetroNode can draw in their own color. If
     * building the style or adding a line throws, the error is printed and the remaining lines are
     * skipped.
     */
    void addLines(LocalVectorDataSource localVectorDataSource, int color) {
        List<LineGeometry> lines = toLineGeometries(geometry);
        if (lines == null)
            return;
        try {
            LineStyle lineStyle = buildLineStyle(color);
            for (LineGeometry lineGeometry : lines)
                localVectorDataSource.add(new Line(lineGeometry, lineStyle));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recurses into collections, multi-lines included, and keeps only LineStrings, so polygons and
     * points add nothing; a null geometry returns an empty list. For example, a MultiLineString of
     * two parts gives two LineGeometry objects.
     */
    private List<LineGeometry> toLineGeometries(Geometry cgeom) {
        List<LineGeometry> geometries = new ArrayList<>();
        if (cgeom instanceof GeometryCollection) {
            for (int i = 0; i < cgeom.getNumGeometries(); i++) {
                geometries.addAll(toLineGeometries(cgeom.getGeometryN(i)));
            }
        } else if (cgeom instanceof com.vividsolutions.jts.geom.LineString) {
            Coordinate[] coordinates = ((com.vividsolutions.jts.geom.LineString) cgeom).getCoordinates();
            MapPosVector mapPositions = new MapPosVector();
            for (Coordinate coordinate : coordinates) {
                mapPositions.add(new MapPos(coordinate.x, coordinate.y));
            }
            geometries.add(new LineGeometry(mapPositions));
        }
        return geometries;
    }

    /**
     * Width 7 with round joins. The color int is ARGB, with alpha in the top byte.
     */
    private LineStyle buildLineStyle(Integer color) {
        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        lineStyleBuilder.setWidth(7f);
        lineStyleBuilder.setLineJointType(LineJointType.LINE_JOINT_TYPE_ROUND);
        lineStyleBuilder.setStretchFactor(10f);
        lineStyleBuilder.setColor(new Color(color));
        return lineStyleBuilder.buildStyle();
    }

    @Override
    public void addToMap(Context context, LocalVectorDataSource localVectorDataSource) {
        color = defaultColor;
        addLines(localVectorDataSource, color);
    }
}
