/*
 * Stand-in for PanoramaGL's com.panoramagl.PLSpherical2Panorama (not served by any registry here).
 * It takes the image and the hotspots it is given and holds its camera; it renders nothing.
 */
package com.panoramagl;

import com.panoramagl.hotspots.PLHotspot;

/**
 * A spherical panorama: one equirectangular image, its hotspots and its camera.
 */
public class PLSpherical2Panorama {
    private final PLCamera camera = new PLCamera();

    /**
     * Replaces the image shown.
     */
    public void setImage(PLIImage image) {
    }

    public void addHotspot(PLHotspot hotspot) {
    }

    public PLCamera getCamera() {
        return camera;
    }
}
