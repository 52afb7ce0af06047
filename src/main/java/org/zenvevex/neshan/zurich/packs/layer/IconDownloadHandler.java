/*
 * Stores a layer from the pack payload and refreshes its cached PNG icon. handle builds a Layer2
 * from the JSON, makes sure an icons folder exists under the cache directory, deletes any old
 * <table>.png, inserts the layer through LayerDao, then fetches the icon URL asynchronously. A
 * decoded bitmap is written as <table>.png. On a decode, save or network failure, the table name
 * is mapped to the icon URL in the ICONCACHE preferences, so the URL is kept for that table.
 */
package org.zenvevex.neshan.zurich.packs.layer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;

import org.json.JSONObject;
import org.zenvevex.neshan.helper.BitmapUtils2;
import org.zenvevex.neshan.tools.c.ApiClient;
import org.zenvevex.neshan.zurich.database.LayerDao;
import org.zenvevex.neshan.zurich.database.Repository;
import org.zenvevex.neshan.zurich.packs.PackHandler;

public class IconDownloadHandler extends PackHandler {

    public IconDownloadHandler(Context context) {
        super(context);
    }

    @Override
    public void handle(JSONObject data, final Repository repository) {
        try {


            if (repository instanceof LayerDao) {
                final LayerDao.Layer2 layer = LayerDao.Layer2.fromJson(data);

                File path = new File(context.getCacheDir() +"/icons");
                // mkdir creates only one level, which is enough because the app cache directory
                // already exists.
                if(!path.exists())
                    path.mkdir();
                File file = new File(context.getCacheDir() +"/icons/"+ layer.getTable()+".png");
                // The old icon is removed before the download, so a failed fetch leaves no stale
                // image for this table.
                if(file.exists())
                    file.delete();
                // An SQLException from the insert is only printed; the icon is still fetched.
                try {
                    ((LayerDao) repository).insertLayer(layer);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Without an icon URL the layer is saved, its old icon stays deleted and no
                // ICONCACHE entry is written.
                if(layer.getIconUrl()!=null) {

                    ApiClient.requestStream(ApiClient.HttpMethod.GET, layer.getIconUrl(), null, new ApiClient.SuccessCallback<InputStream>() {
                        @Override
                        public void onSuccess(InputStream data) {
                            try {
                                Bitmap bitmap = BitmapFactory.decodeStream(data);
                                // decodeStream returns null for unreadable data; throwing sends
                                // that case into the same catch as save failures.
                                if (bitmap == null)
                                    throw new IllegalStateException("Icon could not be decoded");
                                BitmapUtils2.saveAsPng(bitmap, context.getCacheDir()+"/icons/", layer.getTable());
                            }catch(Exception ex){
                                ex.printStackTrace();
                                SharedPreferences.Editor editor = context.getSharedPreferences("ICONCACHE", Context.MODE_PRIVATE).edit();
                                editor.putString(layer.getTable(), layer.getIconUrl());
                                editor.apply();
                            }
                        }
                    }, new ApiClient.ErrorCallback() {
                        @Override
                        public void onError(Exception exception) {
                            // Network errors record the same table-to-URL entry as decode
                            // failures, replacing any earlier URL stored under that table.
                            SharedPreferences.Editor editor = context.getSharedPreferences("ICONCACHE", Context.MODE_PRIVATE).edit();
                            editor.putString(layer.getTable(), layer.getIconUrl());
                            editor.apply();
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
