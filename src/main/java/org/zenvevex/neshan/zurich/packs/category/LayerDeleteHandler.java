/*
 * Removes a category by the integer "id" in the pack payload, acting only when the given
 * repository is a CategoryDao; any other repository is ignored.
 */
package org.zenvevex.neshan.zurich.packs.category;

import android.content.Context;

import org.json.JSONObject;
import org.zenvevex.neshan.zurich.database.CategoryDao;
import org.zenvevex.neshan.zurich.database.Repository;
import org.zenvevex.neshan.zurich.packs.PackHandler;

public class LayerDeleteHandler extends PackHandler {

    public LayerDeleteHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(JSONObject data, Repository repository) {
        try {
            if (repository instanceof CategoryDao)
                ((CategoryDao) repository).deleteCategory(data.getInt("id"));
        } catch (Exception e) {
            // A missing or non-integer id makes getInt throw; the trace is printed and the pack is
            // dropped.
            e.printStackTrace();
        }
    }
}
