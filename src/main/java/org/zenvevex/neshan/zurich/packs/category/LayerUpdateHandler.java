/*
 * Writes a category through CategoryDao.insertCategory, with id, title, order and is_show taken
 * from the pack payload; other repository types are skipped.
 */
package org.zenvevex.neshan.zurich.packs.category;

import android.content.Context;

import org.json.JSONObject;
import org.zenvevex.neshan.zurich.database.CategoryDao;
import org.zenvevex.neshan.zurich.database.Repository;
import org.zenvevex.neshan.zurich.packs.PackHandler;

public class LayerUpdateHandler extends PackHandler {

    public LayerUpdateHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(JSONObject data, Repository repository) {
        try {
            if (repository instanceof CategoryDao) {
                ((CategoryDao) repository).insertCategory(data.getInt("id"),data.getString("title"),data.getInt("order"), data.getBoolean("is_show"));
            }
        } catch (Exception e) {
            // All four fields are read before the insert call, so one missing key means nothing is
            // written.
            e.printStackTrace();
        }
    }
}
