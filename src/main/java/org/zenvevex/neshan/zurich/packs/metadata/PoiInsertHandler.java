/*
 * Adds a metadata item, built from the full payload by MetadataItem.fromJson, to a
 * MetadataDictionary repository; other repositories are ignored.
 */
package org.zenvevex.neshan.zurich.packs.metadata;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;
import org.zenvevex.neshan.zurich.database.MetadataDictionary;
import org.zenvevex.neshan.zurich.database.Repository;
import org.zenvevex.neshan.zurich.packs.PackHandler;

public class PoiInsertHandler extends PackHandler {

    public PoiInsertHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(JSONObject data, Repository repository) {
        try {
            if (repository instanceof MetadataDictionary)
                ((MetadataDictionary)repository).insertMetadata(MetadataDictionary.MetadataItem.fromJson(data));

        } catch (Exception e) {
            e.printStackTrace();
            // The failing payload is logged in full under the PoiInsert tag, so the rejected JSON
            // can be inspected.
            Log.e("PoiInsert", "exec: "+data );

        }
    }
}
