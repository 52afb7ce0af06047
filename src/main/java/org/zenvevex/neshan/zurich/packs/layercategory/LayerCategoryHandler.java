/*
 * Deletes the layer-category record matching both "layer_id" and "category_id" from the payload,
 * but only when the repository is a LayerCategoryDao.
 */
package org.zenvevex.neshan.zurich.packs.layercategory;

import android.content.Context;

import org.json.JSONObject;
import org.zenvevex.neshan.zurich.database.LayerCategoryDao;
import org.zenvevex.neshan.zurich.database.Repository;
import org.zenvevex.neshan.zurich.packs.PackHandler;

public class LayerCategoryHandler extends PackHandler {

    public LayerCategoryHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(JSONObject data, Repository repository) {
        try {
            if (repository instanceof LayerCategoryDao)
                ((LayerCategoryDao)repository).deleteLayerCategory(data.getInt("layer_id"),data.getInt("category_id"));
        } catch (Exception e) {
            // A missing id key throws before the delete call, so nothing is removed.
            e.printStackTrace();
        }
    }
}
