/*
 * Stand-in for PanoramaGL's com.panoramagl.PLImage (not served by any registry here). It renders
 * nothing, so it keeps nothing of the bitmap it is given.
 */
package com.panoramagl;

import android.graphics.Bitmap;

/**
 * An image made from a bitmap; with copy set the library would keep its own copy.
 */
public class PLImage implements PLIImage {

    public PLImage(Bitmap bitmap) {
        this(bitmap, true);
    }

    public PLImage(Bitmap bitmap, boolean copy) {
    }
}
