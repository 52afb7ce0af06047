/*
 * Writes a category through CategoryDao.updateCategory, passing id, title, order and is_show read
 * from the pack payload; nothing happens when the repository is not a CategoryDao.
 */
package org.zenvevex.neshan.zurich.packs.category;

import android.content.Context;

import org.json.JSONObject;
import org.zenvevex.neshan.zurich.database.CategoryDao;
import org.zenvevex.neshan.zurich.database.Repository;
import org.zenvevex.neshan.zurich.packs.PackHandler;

public class LayerInsertHandler extends PackHandler {


    public LayerInsertHandler(Context context) {
        super(context);
    }
    @Override
    public void handle(JSONObject data, Repository repository) {

        try {
            if (repository instanceof CategoryDao)
                    ((CategoryDao) repository).updateCategory(data.getInt("id"),data.getString("title"),data.getInt("order"),data.getBoolean("is_show"));
        } catch (Exception e) {
            // All four fields are read before the call, so one absent or mistyped key means
            // nothing is written.
            e.printStackTrace();
        }
    }
}
