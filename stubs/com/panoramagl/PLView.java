/*
 * Stand-in for PanoramaGL's com.panoramagl.PLView (PanoramaGL for Android is not served by any
 * registry here). It is a plain Activity that takes the panorama it is given and the start and
 * stop of the sensorial rotation; it renders nothing, and its content view is an empty View.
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
     * The panorama to show.
     */
    public void setPanorama(PLSpherical2Panorama panorama) {
    }

    /**
     * Starts the rotation that follows the device sensors.
     */
    public void startSensorialRotation() {
    }

    /**
     * Stops the rotation that follows the device sensors.
     */
    public void stopSensorialRotation() {
    }
}
