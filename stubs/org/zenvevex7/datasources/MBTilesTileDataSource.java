/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.datasources;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * Tiles from an MBTiles (SQLite) file.
 */
public class MBTilesTileDataSource extends TileDataSource {
    private final String path;

    public MBTilesTileDataSource(String path) {
        this.path = path;
    }

    /**
     * The rows of the file's metadata table. When it has no "maxzoom", the highest zoom_level of
     * the tiles table is given; when the file can't be read, "0".
     */
    public Map<String, String> getMetaData() {
        Map<String, String> metaData = new HashMap<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)) {
            try (Cursor c = db.rawQuery("SELECT name, value FROM metadata", null)) {
                while (c.moveToNext())
                    metaData.put(c.getString(0), c.getString(1));
            }
            if (metaData.get("maxzoom") == null) {
                try (Cursor c = db.rawQuery("SELECT MAX(zoom_level) FROM tiles", null)) {
                    if (c.moveToFirst() && !c.isNull(0))
                        metaData.put("maxzoom", String.valueOf(c.getInt(0)));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (metaData.get("maxzoom") == null)
            metaData.put("maxzoom", "0");
        return metaData;
    }
}
