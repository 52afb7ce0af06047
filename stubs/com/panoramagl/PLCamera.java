/*
 * Stand-in for PanoramaGL's camera (com.panoramagl.PLCamera, not served by any registry here).
 * It holds the field-of-view values it is given; it renders nothing.
 */
package com.panoramagl;

/**
 * Camera of a panorama; field of view in degrees.
 */
public class PLCamera {
    private float fov;
    private float fovMin;
    private float fovMax;

    public void setFov(float fov) {
        this.fov = fov;
    }

    /**
     * Sets the range the field of view may be zoomed within.
     */
    public void setFovRange(float min, float max) {
        this.fovMin = min;
        this.fovMax = max;
    }
}
