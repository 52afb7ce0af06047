/*
 * Removes a point from a vector tile kept in an SQLite file named "point" in the app cache
 * directory. deletePoint finds the POI by server id, computes its tile at zoom 12 with
 * tileForPosition, and reads that tile's blob with readTileData. It then passes the blob to
 * MVTHandler.deletePoint and writes the returned bytes back with updateTileData. Each helper opens
 * and closes the database itself.
 */
package org.zenvevex.neshan.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.nehsan.MVTHandler;
import org.zenvevex.neshan.map.LayerResources;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.tools.b.TileNumber;
import org.zenvevex7.core.MapPos;

public class PointTileCache {
    static private int tileSize = 256;
    /**
     * Web Mercator earth radius in metres, used with tileSize to derive the constants below.
     */
    static private int earthRadius = 6378137;
    static private double initialResolution = 2 * Math.PI * earthRadius / tileSize;
    //原点偏移，半周长len：20037508.342789244
    static private double originShift = 2 * Math.PI * earthRadius / 2.0;

    /**
     * Returns the tile blob, or null when the database file does not exist, no row matches, or any
     * exception occurs.
     */
    static private byte[] readTileData(Context context, TileNumber index) {
        byte[] data = null;
        SQLiteDatabase db = null;
        Cursor tileCursor = null;
        String pointDatabasePath = context.getCacheDir() + "/" + "point";
        try {
            File pointCache = new File(pointDatabasePath);
            if (pointCache.exists()){
                db = SQLiteDatabase.openDatabase(pointDatabasePath, null, SQLiteDatabase.OPEN_READWRITE);
                // Rows are matched on zoom, column and TMS row.
                tileCursor = db.rawQuery( "SELECT tile_data FROM tiles " +
                        "WHERE zoom_level = " + index.zoom + " AND tile_column = " + index.x + " AND tile_row = " + index.yTMS, null);
                if (tileCursor.moveToFirst()) {
                    data = tileCursor.getBlob(0); }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (tileCursor != null) tileCursor.close();
            if (db != null) db.close();
        }
        return data;
    }

    /**
     * Synchronized on the class, so two deletions cannot interleave their read and write of a
     * tile; an unknown server id changes nothing.
     */
    synchronized public static void deletePoint(Context context, int serverId) {
        POINode targetPoiNode = LayerResources.getPoiByServerId(context, serverId);
        if (targetPoiNode != null) {
            // Points are always looked up in zoom-12 tiles.
            TileNumber index = tileForPosition(targetPoiNode.getPosition(), 12);
            byte[] tileData = readTileData(context, index);
            // The tile bytes may be null here when no stored tile was found.
            byte[] toBeSavedData = MVTHandler.deletePoint(serverId, index.zoom, index.yTMS, index.x, tileData);
            updateTileData(context, index, toBeSavedData);
        }
    }

    /**
     * Resolves the tile_id from the map table and then replaces tile_data in images; returns true
     * only if at least one row was updated.
     */
    static private boolean updateTileData(Context context, TileNumber index, byte[] tileData) {
        boolean status = false;
        String pointDatabasePath = context.getCacheDir() + "/" + "point";
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openDatabase(pointDatabasePath, null, SQLiteDatabase.OPEN_READWRITE);
            String sql = "SELECT tile_id FROM map WHERE zoom_level = " + index.zoom +
                    " AND tile_column = " + index.x + " AND tile_row = " + index.yTMS;
            cursor = db.rawQuery(sql, null);
            String mapTileId = null;
            if (cursor.moveToFirst()) {
                mapTileId = cursor.getString(0);
            }
            ContentValues cv= new ContentValues();
            cv.put("tile_data", tileData);
            int rowUpdated = db.update("images", cv, "tile_id like '" + mapTileId + "'", null);
            status = rowUpdated != 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
        return status;
    }

    // Slippy-map tile index of a position; the third value is the TMS (flipped) row.
    static private TileNumber tileForPosition(MapPos position, int zoom) {
        MapPos wgs84Position = MapView.projection.toWgs84(position);
        double latitude = wgs84Position.getY();
        double longitude = wgs84Position.getX();
        double lat = Math.toRadians(latitude);
        // For example, longitude 0 at zoom 12 gives x = 0.5 × 4096 = 2048.
        int x = (int) Math.floor((longitude + 180.0) / 360.0 * (1 << zoom));
        // Latitude 0 gives log(1) = 0, so y = 2048; the matching TMS row is 4096 − 2048 − 1 =
        // 2047.
        int y = (int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2.0 * (1 << zoom));
        // The clamping keeps x and y between 0 and 2^zoom − 1, for example near the poles where
        // the formula runs past the edge.
        x = (x < 0) ? 0 : x;
        x = (x >= 1 << zoom) ? ((1 << zoom) - 1) : x;
        y = (y < 0) ? 0 : y;
        y = (y >= 1 << zoom) ? ((1 << zoom) - 1) : y;
        return new TileNumber(x, y, (int) (Math.pow(2.0, zoom) - y - 1), zoom);
    }



}
