/*
 * Static helpers that turn rows of the local spatial database, opened through
 * ApiFactory.openDatabase, into map resources: icon drawables, layer names and titles, marker
 * styles and POINode objects. loadIcon maps a layer key to an icon name, either fixed or taken
 * from the icon column of the layers table. It then loads that PNG from the app cache directory,
 * or from assets with a copy written back to the cache, and keeps the drawable in an in-memory LRU
 * cache. getLayerName caches found names in a static map. getPoiById and getPoiByServerId share
 * one column list and read the first matching row through readPoi, whose description output
 * depends on the shared showIds flag.
 */
package org.zenvevex.neshan.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.zenvevex.map.util.BitmapConverter;
import org.zenvevex.neshan.helper.BitmapUtils2;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.graphics.Color;
import org.zenvevex7.styles.MarkerStyle;
import org.zenvevex7.styles.MarkerStyleBuilder;
import org.zenvevex7.utils.BitmapUtils;

public class LayerResources {

  /**
   * Keyed by the requested name, not the resolved file name, so "empty" and "marker" take separate
   * entries even though both end up as the marker image. It holds at most 50 drawables and evicts
   * the least recently used.
   */
  private static final LruCache<String, BitmapDrawable> iconCache = new LruCache<String, BitmapDrawable>(50);

  /* Whether the server ID is appended to the description of details */
  public static boolean showIds = false;


  /**
   * Cache hits skip the database and file access entirely. When a database or IO error happens
   * before a drawable is made, the exception is only printed and null is returned.
   */
  public static Drawable loadIcon(Context context, String iconName) {

    BitmapDrawable drawable = iconCache.get(iconName);

    if (drawable == null) {

      try {
        String actualIcon;
        // A few keys name their icon directly, and "empty" uses the marker icon. Every other key
        // goes through queryIconName, so it must match a table value in the layers table.
        switch (iconName) {
          case "empty":
            actualIcon = "marker";
            break;
          case "square":
          case "highway":
          case "boulevard":
          case "street":
          case "alley":
          case "area":
          case "home":
          case "work":
          case "other":
            actualIcon = iconName;
            break;
          default:
            actualIcon = queryIconName(context, iconName);
        }

        context.getCacheDir();
        String iconPath = context.getCacheDir() + "/icons/";
        String iconFullpath = iconPath + actualIcon + ".png";
        // A PNG already in the cache directory is decoded from disk. Otherwise the asset is
        // decoded and saved there, so later cold starts read the file instead of the asset.
        if (!new File(iconFullpath).exists()) {

          InputStream iconStream;
          try {
            iconStream = context.getAssets().open("icons/" + actualIcon + ".png");
          } catch (Exception e) {
            // If the assets have no icon with that name, the generic marker image is used, so an
            // unknown icon name still yields a drawable.
            iconStream = context.getAssets().open("icons/marker.png");
          }
          Bitmap bitmap = BitmapFactory.decodeStream(iconStream);
          iconStream.close();
          BitmapUtils2.saveAsPng(bitmap, iconPath, actualIcon);

          drawable = new BitmapDrawable(context.getResources(), bitmap);
          iconCache.put(iconName, drawable);
        } else {
          drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeFile(iconFullpath));
          iconCache.put(iconName, drawable);
        }

      } catch (IOException | SQLException e) {
        e.printStackTrace();

      }

    }

    return drawable;
  }

  /**
   * Looks up the layers row whose table column equals the trimmed key and returns its icon column.
   * The statement is closed in finally even when the read throws.
   */
  private static String queryIconName(Context context, String iconName) throws SQLException {
    final Connection database = ApiFactory.openDatabase(context);
    ResultSet rs;
    PreparedStatement statement = database.prepareStatement("SELECT * from layers WHERE `table` = ?");
    try {
      statement.setString(1, iconName.trim());
      rs = statement.executeQuery();
      rs.next();
      String iconStr = rs.getString("icon");
      rs.close();
      return iconStr;
    } finally {
      statement.close();
    }
  }

  /**
   * Maps untrimmed table names to layer names from the database. Only non-empty lookups are
   * stored, so a table with no row or a failed query is queried again on each call.
   */
  private static final HashMap<String, String> nameCache = new HashMap<>();

  /**
   * Returns a fixed name for street, highway and alley without using the database, and street and
   * highway share the same name. Other tables get layers.name, or an empty string when the query
   * throws.
   */
  public static String getLayerName(Context context, String tableName) {
    String name = nameCache.get(tableName);

    if (name == null) {
      if (tableName.equals("street"))
        name = "معابر";
      else if (tableName.equals("highway"))
        name = "معابر";
      else if (tableName.equals("alley"))
        name = "محدودها";
      else {

        try {

          Connection database = ApiFactory.openDatabase(context);

          ResultSet resultSet;
          String query = "SELECT * from layers WHERE `table` = ?";

          PreparedStatement statement = database.prepareStatement(query);
          try {
            statement.setString(1, tableName.trim());
            resultSet = statement.executeQuery();
            resultSet.next();
            if (resultSet.isAfterLast())
              name = "";
            else {
              name = resultSet.getString(resultSet.findColumn("name"));
              nameCache.put(tableName, name);
            }
          } finally {
            statement.close();
          }

        } catch (SQLException e) {
          e.printStackTrace();
          name = "";
        }
      }
    }
    return name;
  }


  /**
   * Converts the drawable resource to a bitmap and builds a marker drawn at the given size with
   * placement priority 2 and white colour. Because hide-if-overlapped is off, it stays visible
   * when it overlaps other markers.
   */
  public static MarkerStyle createMarkerStyle(Resources resources, int resId, float size) {
    Bitmap b = BitmapConverter.drawableToBitmap(resources.getDrawable(resId));

    MarkerStyleBuilder localMarkerStyleBuilder = new MarkerStyleBuilder();
    localMarkerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(b));
    localMarkerStyleBuilder.setSize(size);
    localMarkerStyleBuilder.setHideIfOverlapped(false);
    localMarkerStyleBuilder.setPlacementPriority(2);
    localMarkerStyleBuilder.setColor(new Color(0xffffffff));
    MarkerStyle style = localMarkerStyleBuilder.buildStyle();

    return style;
  }

  /**
   * Both POI lookups select the same columns from VIEW_POINTS_DATA and differ only in the WHERE
   * column: server_id here, the local id in getPoiById. They return null when no row matches or
   * when an SQLException is printed.
   */
  public static POINode getPoiByServerId(Context context, int serverId) {
    PreparedStatement st;
    try {
      st = ApiFactory.openDatabase(context).prepareStatement(
        "         SELECT ID," +
          "         ST_X(GEOMETRY) as X," +
          "        ST_Y(GEOMETRY) as Y," +
          "        TYPE," +
          "        NAME," +
          "        TITLE," +
          "        DESCRIPTION," +
          "        PLAYER_ID," +
          "        PLAYER_NAME," +
          "        EDITOR_ID," +
          "        EDITOR_NAME," +
          "        IS_TRANSPARENT," +
          "        SERVER_ID," +
          "        `GROUP`," +
          "        is_validate," +
          "        layer_id " +
          " FROM VIEW_POINTS_DATA " +
          "  WHERE server_id=?");
      try {
        st.setInt(1, serverId);
        return readPoi(st.executeQuery());
      } finally {
        st.close();
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Same query and result handling as getPoiByServerId, but matched on the local id column.
   */
  public static POINode getPoiById(Context context, int id) {
    PreparedStatement st;
    try {
      st = ApiFactory.openDatabase(context).prepareStatement(
        "         SELECT ID," +
          "         ST_X(GEOMETRY) as X," +
          "        ST_Y(GEOMETRY) as Y," +
          "        TYPE," +
          "        NAME," +
          "        TITLE," +
          "        DESCRIPTION," +
          "        PLAYER_ID," +
          "        PLAYER_NAME," +
          "        EDITOR_ID," +
          "        EDITOR_NAME," +
          "        IS_TRANSPARENT," +
          "        SERVER_ID," +
          "        `GROUP`," +
          "        is_validate," +
          "        layer_id " +
          " FROM VIEW_POINTS_DATA " +
          "  WHERE id=?");
      try {
        st.setInt(1, id);
        return readPoi(st.executeQuery());
      } finally {
        st.close();
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Advances the cursor once and maps only that row to a POINode; any later rows are ignored. An
   * empty result gives null.
   */
  private static POINode readPoi(ResultSet rs) throws SQLException {
    if (rs.next()) {
      MapPos mp = new MapPos(rs.getDouble("X"),
        rs.getDouble("Y"));
      String type = rs.getString("TYPE");
      String name = rs.getString("NAME");
      String title = rs.getString("TITLE");
      String description = rs.getString("DESCRIPTION");
      int playerId = rs.getInt("player_id");
      String playerName = rs.getString("player_name");
      int editorId = rs.getInt("editor_id");
      String editorName = rs.getString("editor_name");
      boolean transparent = rs.getBoolean("is_transparent");
      int serverId = rs.getInt("server_id");
      int groupId = rs.getInt("group");
      int layerid = rs.getInt("layer_id");
      // is_validate is read as an integer, and only the value 1 counts as validated, so 0, 2 or
      // SQL NULL (read as 0) all mean not validated.
      boolean isValid = rs.getInt("is_validate") == 1;

      // With showIds on, the server id is appended as a labelled line. A null description becomes
      // just that line, so server id 42 gives a newline, the label and 42.
      if (showIds)
        description = (description == null ? "" : description) + "\nشناسه:" + serverId;


      // TITLE and DESCRIPTION go to the constructor, while the NAME column becomes the layer title
      // through setLayerTitle. The last constructor argument is passed as null.
      POINode poiNode = new POINode(rs.getInt("id"), mp, title, description, type, null);
      poiNode.setPlayerId(playerId);
      poiNode.setPlayerName(playerName);
      poiNode.setEditorId(editorId);
      poiNode.setEditorName(editorName);
      poiNode.setTransparent(transparent);
      poiNode.setValidated(isValid);
      poiNode.setServerId(serverId);
      poiNode.setGroupId(groupId);
      poiNode.setLayerTitle(name);
      poiNode.setLayerId(layerid);
      return poiNode;

    }
    return null;
  }

  /**
   * Returns layers.title for the id, or an empty string when no row matches or anything is thrown.
   * A null layer_id fails when it is unboxed for setInt, so it also ends in the empty string.
   */
  public static String getLayerTitle(Context context, Integer layer_id) {
    try {
      PreparedStatement st =
        ApiFactory.openDatabase(context)
          .prepareStatement("SELECT title FROM layers WHERE id=?");
      try {
        st.setInt(1, layer_id);
        ResultSet rs = st.executeQuery();
        if (rs.next()) {
          return rs.getString(1);
        }
      } finally {
        st.close();
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return "";
  }

}
