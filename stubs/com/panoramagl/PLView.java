/*
 * Stand-in for PanoramaGL's com.panoramagl.PLView (PanoramaGL for Android is not served by any
 * registry here). It is a plain Activity that holds the panorama it is given and the state of the
 * sensorial rotation; it renders nothing, and its content view is an empty View.
 */
package com.panoramagl;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Activity that shows one panorama. onCreate hands an empty content view to
 * onContentViewCreated, so a subclass can wrap it in its own layout before it is shown.
 */
public class PLView extends Activity {
    private PLSpherical2Panorama panorama;
    private boolean sensorialRotationRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(onContentViewCreated(new View(this)));
    }

    /**
     * Called from onCreate with the (empty) panorama view; the returned view becomes the content
     * view.
     */
    protected View onContentViewCreated(View contentView) {
        return contentView;
    }

    /**
     * Holds the panorama to show.
     */
    public void setPanorama(PLSpherical2Panorama panorama) {
        this.panorama = panorama;
    }

    public PLSpherical2Panorama getPanorama() {
        return panorama;
    }

    /**
     * Marks the rotation that follows the device sensors as running.
     */
    public void startSensorialRotation() {
        sensorialRotationRunning = true;
    }

    /**
     * Marks the rotation that follows the device sensors as stopped.
     */
    public void stopSensorialRotation() {
        sensorialRotationRunning = false;
    }
}
