/*
 * Stand-in for PanoramaGL's com.panoramagl.PLImage (not served by any registry here). It holds the
 * bitmap it is given; it renders nothing.
 */
package com.panoramagl;

import android.graphics.Bitmap;

/**
 * Wraps a bitmap. With copy set the image keeps its own copy, so the caller may recycle the
 * original; without it the image keeps the bitmap as given.
 */
public class PLImage implements PLIImage {
    private Bitmap bitmap;

    public PLImage(Bitmap bitmap) {
        this(bitmap, true);
    }

    public PLImage(Bitmap bitmap, boolean copy) {
        this.bitmap = (copy && bitmap != null) ? bitmap.copy(bitmap.getConfig(), false) : bitmap;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }
}
