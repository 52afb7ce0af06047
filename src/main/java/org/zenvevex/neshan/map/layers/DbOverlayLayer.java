/*
 * Abstract marker layer filled from a database table. The constructor builds two marker styles
 * from the icon and starts an AsyncTask that queries the rows and adds one OverlayItem marker for
 * each row. queryRows first selects every row of the table named by tableName. If that throws, it
 * selects the non-trap points whose layer has that table name. Rows with a nonzero is_transparent
 * get the semi-transparent style. Clicks on markers whose __class_name metadata is OverlayItemDb
 * are rebuilt as OverlayItem objects and passed to the subclass through onItemClicked.
 */
package org.zenvevex.neshan.map.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.BaseLayer;
import org.zenvevex.map.overlay.ElementClickListener;
import org.zenvevex.map.overlay.OverlayItem;
import org.zenvevex.map.util.BitmapConverter;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.datasources.LocalSpatialIndexType;
import org.zenvevex7.graphics.Color;
import org.zenvevex7.styles.MarkerStyle;
import org.zenvevex7.styles.MarkerStyleBuilder;
import org.zenvevex7.utils.BitmapUtils;
import org.zenvevex7.vectorelements.Marker;
import org.zenvevex7.vectorelements.VectorElement;
import org.zenvevex7.wrappedcommons.VectorElementVector;

/**
 * OverlayLayer constructed and filled by reading database
 */
public abstract class DbOverlayLayer extends BaseLayer implements ElementClickListener {

  /**
   * Spliced into the FROM clause of the first query and bound as a parameter in the fallback
   * query.
   */
  private final String tableName;
  /**
   * Column read with getInt as each marker's id; the public constructor always passes "id".
   */
  private final String idColumn;

  private MarkerStyle normalStyle;
  private MarkerStyle transparentStyle;
  final Context context;

  public DbOverlayLayer(Context context, String tableName, Drawable mapIcon, Connection connection) {
    this(context, tableName, mapIcon, connection, "id");
  }

  private DbOverlayLayer(Context context, String tableName, Drawable mapIcon, Connection connection, String idColumn) {
    super(MapView.projection, LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_KDTREE);
    this.tableName = tableName;
    this.context = context;
    this.idColumn = idColumn;

    // With a null icon, no styles are built and no query runs, so the layer stays empty.
    if (mapIcon != null) {
      buildStyles(mapIcon);
      // read the details in a background task
      new LoadElementsTask().execute(connection);
    }

  }

  /**
   * The builder is reused, so both styles share size 30 and stay visible when overlapped. Only the
   * colour differs: opaque white for normal rows and white at alpha 100 of 255 for transparent
   * ones.
   */
  void buildStyles(Drawable mapIcon) {
    Bitmap b = BitmapConverter.drawableToBitmap(mapIcon);

    MarkerStyleBuilder localMarkerStyleBuilder = new MarkerStyleBuilder();
    localMarkerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(b));
    localMarkerStyleBuilder.setSize(30.0f);
    localMarkerStyleBuilder.setHideIfOverlapped(false);
    localMarkerStyleBuilder.setColor(new Color(0xffffffff));
    normalStyle = localMarkerStyleBuilder.buildStyle();

    localMarkerStyleBuilder.setColor(new Color((short) 255, (short) 255, (short) 255, (short) 100));
    localMarkerStyleBuilder.buildStyle();
    transparentStyle = localMarkerStyleBuilder.buildStyle();
  }


  /**
   * Runs on the AsyncTask's background thread. Markers are collected and added in one addAll after
   * the last row, so nothing appears until the whole result has been read.
   */
  void loadElements(Connection connection) throws SQLException {
    ResultSet rs = queryRows(connection);
    // queryRows returns null when both queries failed, and then the layer stays empty.
    if (rs == null) {
      return;
    }

    try {
    if (rs.next()) {
      // check once, before reading into loop,
      // whether the table has is_transparent
      int transparentIndex = -1;
      // findColumn throws when the column is absent, which leaves -1, so every row then gets the
      // normal style.
      try {
        transparentIndex = rs.findColumn("is_transparent");
      } catch (SQLException e) {
        // nothing to do
      }
      VectorElementVector markers = new VectorElementVector();
      do {
        MapPos mapPos = new MapPos(rs.getDouble("X"),
          rs.getDouble("Y"));

        MarkerStyle ms = chooseStyle(rs, transparentIndex);
        OverlayItem item = new OverlayItem(rs.getInt(idColumn), mapPos, ms);
        markers.add(item.getMarker());
      } while (rs.next());
      addAll(markers);
    }
    } finally {
      // closing the statement also closes its result set
      rs.getStatement().close();
    }
  }

  /**
   * For example, a missing column or is_transparent 0 gives normalStyle, while 1 or any other
   * nonzero value gives transparentStyle.
   */
  private MarkerStyle chooseStyle(ResultSet rs, int transparentIndex) throws SQLException {
    return transparentIndex == -1 || rs.getInt(transparentIndex) == 0 ? normalStyle : transparentStyle;
  }

  private class LoadElementsTask extends AsyncTask<Connection, Void, Void> {

    @Override
    protected Void doInBackground(Connection... connections) {
      try {
        loadElements(connections[0]);
      } catch (SQLException e) {
        e.printStackTrace();
      }
      return null;
    }
  }

  ResultSet queryRows(Connection connection) {
    ResultSet rs = null;
    // JDBC column labels are matched without regard to case, so the x and y aliases satisfy the
    // reads of "X" and "Y" in loadElements.
    String query = "SELECT *,ST_X(GEOMETRY) as x ,ST_Y(GEOMETRY) as y from " + tableName;
    try {
      rs = connection.createStatement().executeQuery(query);
    } catch (SQLException e) {
      // fall back to the points of the layer with this table name
      try {
        query = "SELECT points.*,ST_X(GEOMETRY) as x ,ST_Y(GEOMETRY) as y from points  join layers on(points.layer_id=layers.id) where layers.`table`=? and points.is_trap=0";
        PreparedStatement statement = connection.prepareStatement(query);
        statement.setString(1, tableName);
        rs = statement.executeQuery();
      } catch (Exception e1) {
        e1.printStackTrace();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return rs;
  }

  @Override
  public boolean onElementClicked(VectorElement vectorElement) {
    // Anything other than a marker tagged OverlayItemDb returns false without calling the
    // subclass.
    if (!(vectorElement instanceof Marker) || !"OverlayItemDb".equals(vectorElement.getMetaDataElement("__class_name")))
      return false;
    return onItemClicked(new OverlayItem((Marker) vectorElement));
  }

  /**
   * The item passed in is rebuilt from the clicked marker, not taken from the rows loaded earlier.
   */
  protected abstract boolean onItemClicked(OverlayItem item);

}
