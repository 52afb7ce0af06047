/*
 * Passes a metadata item, parsed from the whole payload by MetadataItem.fromJson, to
 * updateMetadata on a MetadataDictionary repository; other repositories are skipped.
 */
package org.zenvevex.neshan.zurich.packs.metadata;

import android.content.Context;

import org.json.JSONObject;
import org.zenvevex.neshan.zurich.database.MetadataDictionary;
import org.zenvevex.neshan.zurich.database.Repository;
import org.zenvevex.neshan.zurich.packs.PackHandler;

public class PoiUpdateHandler extends PackHandler {

    public PoiUpdateHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(JSONObject data, Repository repository) {
        try {
            if (repository instanceof MetadataDictionary)
                ((MetadataDictionary)repository).updateMetadata(MetadataDictionary.MetadataItem.fromJson(data));

        } catch (Exception e) {
            // Parse or update errors are printed and swallowed.
            e.printStackTrace();
        }
    }
}
