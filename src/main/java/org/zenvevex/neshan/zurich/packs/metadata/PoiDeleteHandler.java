/*
 * Removes the metadata entry with the payload's integer "id" from a MetadataDictionary repository;
 * any other repository type makes this a no-op.
 */
package org.zenvevex.neshan.zurich.packs.metadata;

import android.content.Context;

import org.json.JSONObject;
import org.zenvevex.neshan.zurich.database.MetadataDictionary;
import org.zenvevex.neshan.zurich.database.Repository;
import org.zenvevex.neshan.zurich.packs.PackHandler;

public class PoiDeleteHandler extends PackHandler {

    public PoiDeleteHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(JSONObject data, Repository repository) {

        try {
            if (repository instanceof MetadataDictionary)
                ((MetadataDictionary)repository).deleteMetadata(data.getInt("id"));

        } catch (Exception e) {
            // Failures are printed only, so the caller cannot tell that the delete did not happen.
            e.printStackTrace();
        }
    }
}
