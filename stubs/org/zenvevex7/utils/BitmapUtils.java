/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.utils;

import org.zenvevex7.graphics.Bitmap;

/**
 * Makes SDK bitmaps.
 */
public class BitmapUtils {

    /**
     * Wraps the android bitmap and keeps the reference.
     */
    public static Bitmap createBitmapFromAndroidBitmap(android.graphics.Bitmap bitmap) {
        return new Bitmap(bitmap);
    }

    /**
     * There is no Context here to open the asset with, so a 1x1 transparent placeholder stands
     * for it.
     */
    public static Bitmap loadBitmapFromAssets(String assetName) {
        return new Bitmap(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
    }
}
