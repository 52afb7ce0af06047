/*
 * Stand-in for PanoramaGL's com.panoramagl.PLSpherical2Panorama (not served by any registry here).
 * It holds the image, the hotspots and the camera it is given; it renders nothing.
 */
package com.panoramagl;

import com.panoramagl.hotspots.PLHotspot;

import java.util.ArrayList;
import java.util.List;

/**
 * A spherical panorama: one equirectangular image, its hotspots and its camera.
 */
public class PLSpherical2Panorama {
    private PLIImage image;
    private final List<PLHotspot> hotspots = new ArrayList<>();
    private final PLCamera camera = new PLCamera();

    /**
     * Replaces the image shown.
     */
    public void setImage(PLIImage image) {
        this.image = image;
    }

    public PLIImage getImage() {
        return image;
    }

    public void addHotspot(PLHotspot hotspot) {
        hotspots.add(hotspot);
    }

    public List<PLHotspot> getHotspots() {
        return hotspots;
    }

    public PLCamera getCamera() {
        return camera;
    }
}
