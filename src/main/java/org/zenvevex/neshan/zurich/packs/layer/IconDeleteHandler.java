/*
 * Deletes the layer row named by the payload's integer "id", provided the repository is a
 * LayerDao; otherwise the pack has no effect.
 */
package org.zenvevex.neshan.zurich.packs.layer;

import android.content.Context;

import org.json.JSONObject;
import org.zenvevex.neshan.zurich.database.LayerDao;
import org.zenvevex.neshan.zurich.database.Repository;
import org.zenvevex.neshan.zurich.packs.PackHandler;

public class IconDeleteHandler extends PackHandler {

    public IconDeleteHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(JSONObject data, Repository repository) {
        try {
            if (repository instanceof LayerDao)
                ((LayerDao)repository).deleteLayer(data.getInt("id"));
        } catch (Exception e) {
            // Parse or database failures are printed and swallowed, so the caller never sees them.
            e.printStackTrace();
        }
    }
}
