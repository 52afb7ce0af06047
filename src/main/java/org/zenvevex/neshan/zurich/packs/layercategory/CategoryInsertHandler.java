/*
 * Inserts a layer-category record built from the whole payload by LayerCategory.fromJson, but only
 * when the repository is a LayerCategoryDao; other repositories are ignored.
 */
package org.zenvevex.neshan.zurich.packs.layercategory;

import android.content.Context;

import org.json.JSONObject;
import org.zenvevex.neshan.zurich.database.LayerCategoryDao;
import org.zenvevex.neshan.zurich.database.Repository;
import org.zenvevex.neshan.zurich.packs.PackHandler;

public class CategoryInsertHandler extends PackHandler {

    public CategoryInsertHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(JSONObject data, Repository repository) {
        try {
            if (repository instanceof LayerCategoryDao)
                ((LayerCategoryDao)repository).insertLayerCategory(LayerCategoryDao.LayerCategory.fromJson(data));
        } catch (Exception e) {
            // Parse and insert errors are printed and the pack is dropped without reaching the
            // caller.
            e.printStackTrace();
        }
    }
}
