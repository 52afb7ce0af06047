/*
 * Static helpers that schedule or cancel Runnables on the main thread's Looper through one shared
 * Handler created when the class loads.
 */
package org.zenvevex.neshan.tools;

import android.os.Handler;
import android.os.Looper;

public class MainThreadPoster {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void postDelayed(Runnable runnable, long timeMs) {
        mainHandler.postDelayed(runnable, timeMs);
    }

    public static void cancel(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }

}
