/*
 * Stand-in for PanoramaGL's camera (com.panoramagl.PLCamera, not served by any registry here).
 * It takes the field-of-view values it is given; it renders nothing.
 */
package com.panoramagl;

/**
 * Camera of a panorama; field of view in degrees.
 */
public class PLCamera {

    public void setFov(float fov) {
    }

    /**
     * Sets the range the field of view may be zoomed within.
     */
    public void setFovRange(float min, float max) {
    }
}
