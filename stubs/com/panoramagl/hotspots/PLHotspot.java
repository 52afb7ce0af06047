/*
 * Stand-in for PanoramaGL's com.panoramagl.hotspots.PLHotspot (not served by any registry here).
 * It holds the identifier, image, position and size it is given; it renders nothing and, as
 * nothing is drawn, no touch reaches it: a host or a test calls onClick.
 */
package com.panoramagl.hotspots;

import com.panoramagl.PLIImage;

/**
 * A clickable image placed on a panorama at a pitch (atv) and yaw (ath) in degrees, with a width
 * and height relative to the view.
 */
public class PLHotspot {
    private long identifier;
    private PLIImage image;
    private float atv;
    private float ath;
    private float width;
    private float height;

    public PLHotspot(long identifier, PLIImage image, float atv, float ath, float width, float height) {
        this.identifier = identifier;
        this.image = image;
        this.atv = atv;
        this.ath = ath;
        this.width = width;
        this.height = height;
    }

    public long getIdentifier() {
        return identifier;
    }

    /**
     * Called when the hotspot is clicked; does nothing here.
     */
    public void onClick() {
    }
}
