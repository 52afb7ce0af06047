package org.zenvevex.neshan.tools;

import android.content.Context;

import com.panoramagl.PLIImage;
import com.panoramagl.hotspots.PLHotspot;

import org.zenvevex.neshan.activities.PanoramaActivity;

/**
 * Panorama hotspot that moves the viewer to another layer when clicked. Its id is the navigator
 * value PanoramaActivity.navigateLayer takes: 1 for the next layer, 2 for the previous one.
 */
public class PanoHotspot extends PLHotspot {
    private Context context;

    public PanoHotspot(Context context, long id, PLIImage image, float atv, float ath, float width, float height) {
        super(id, image, atv, ath, width, height);
        this.context = context;
    }

    @Override
    public void onClick() {
        ((PanoramaActivity) context).navigateLayer(getIdentifier());
    }
}
