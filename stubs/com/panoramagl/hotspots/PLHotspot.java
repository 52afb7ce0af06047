/*
 * Stand-in for PanoramaGL's com.panoramagl.hotspots.PLHotspot (not served by any registry here).
 * It holds the identifier it is given; it renders nothing and, as nothing is drawn, no touch
 * reaches it.
 */
package com.panoramagl.hotspots;

import com.panoramagl.PLIImage;

/**
 * A clickable image placed on a panorama at a pitch (atv) and yaw (ath) in degrees, with a width
 * and height relative to the view.
 */
public class PLHotspot {
    private long identifier;

    public PLHotspot(long identifier, PLIImage image, float atv, float ath, float width, float height) {
        this.identifier = identifier;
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
