/*
 * Layer that, while it is being constructed, reads the polygons whose layer has the given table
 * name through an h2gis spatial connection wrapper. Each JTS Polygon is added as a map polygon
 * with a translucent fill and outline. Other geometry types are skipped. An SQLException is
 * printed and leaves the layer with whatever was added before it. Both colours come from
 * getBaseColor, which subclasses in the package can override.
 */
package org.zenvevex.neshan.map.layers;

import android.content.Context;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Polygon;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.BaseLayer;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.datasources.LocalSpatialIndexType;
import org.zenvevex7.geometry.PolygonGeometry;
import org.zenvevex7.graphics.Color;
import org.zenvevex7.styles.LineStyle;
import org.zenvevex7.styles.LineStyleBuilder;
import org.zenvevex7.styles.PolygonStyle;
import org.zenvevex7.styles.PolygonStyleBuilder;
import org.zenvevex7.wrappedcommons.MapPosVector;

class PolygonLayer extends BaseLayer {

  public PolygonLayer(Context ctx, String tableName) {
    this(ctx, tableName, LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_NULL);
  }

  private PolygonLayer(Context ctx, String tableName, LocalSpatialIndexType localSpatialIndexType) {
    super(MapView.projection, localSpatialIndexType);
    this.tableName = tableName;
    try {
      loadPolygons(ctx, tableName);
    } catch (SQLException e) {
      e.printStackTrace();
    }
  }

  final String tableName;

  /**
   * The connection is closed in finally even when the query throws. The SpatialResultSet unwrap is
   * what gives getGeometry access to GEOMETRY as a JTS object.
   */
  private void loadPolygons(Context ctx, String tableName) throws SQLException {
    Connection conn = ApiFactory.openDatabase(ctx);
    try {
    PreparedStatement st = SFSUtilities
      .wrapConnection(conn)
      .prepareStatement("SELECT * from polygons join layers on(layers.id=polygons.layer_id) where `table`=?");
    st.setString(1, tableName);

    SpatialResultSet rs = st
      .executeQuery()
      .unwrap(SpatialResultSet.class);

    while (rs.next()) {
      Geometry geom = rs.getGeometry("GEOMETRY");
      if (geom instanceof Polygon) {
        addPolygon((Polygon) geom);
      }
    }
    rs.close();
    st.close();
    } finally {
      conn.close();
    }
  }


  /**
   * Each JTS coordinate from getCoordinates becomes a MapPos with the same x and y, and each
   * polygon gets its own newly built fill style.
   */
  private void addPolygon(Polygon item) {
    MapPosVector vrtxs = new MapPosVector();
    for (Coordinate coord : item.getCoordinates()) {
      vrtxs.add(new MapPos(coord.x, coord.y));
    }
    PolygonGeometry polyGeom = new PolygonGeometry(vrtxs);
    org.zenvevex7.vectorelements.Polygon polygon = new org.zenvevex7.vectorelements.Polygon(polyGeom, createFillStyle());
    add(polygon);
  }

  private PolygonStyle createFillStyle() {
    PolygonStyleBuilder polygonStyleBuilder = new PolygonStyleBuilder();
    polygonStyleBuilder.setLineStyle(createOutlineStyle());
    // The mask keeps the base RGB and caps alpha at 0x30. For example, 0xff0000ff & 0x30ffffff
    // gives 0x300000ff, which is blue at alpha 48 of 255.
    polygonStyleBuilder.setColor(new Color(getBaseColor() & 0x30ffffff));
    return polygonStyleBuilder.buildStyle();
  }

  /**
   * Colour used for both fill and outline; its alpha byte is reduced by the masks in both style
   * builders.
   */
  int getBaseColor() {
    return 0xff0000ff;
  }

  private LineStyle createOutlineStyle() {
    LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
    // The same masking with 0xa0ffffff gives 0xa00000ff for the default outline, which is alpha
    // 160, drawn 1.5 wide.
    lineStyleBuilder.setColor(new Color(getBaseColor() & 0xa0ffffff));
    lineStyleBuilder.setWidth(1.5f);
    return lineStyleBuilder.buildStyle();
  }

}
