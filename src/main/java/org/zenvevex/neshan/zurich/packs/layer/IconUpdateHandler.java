/*
 * Updates a layer from the pack payload and replaces its cached PNG icon. handle parses a Layer2,
 * ensures the icons folder under the cache directory exists, deletes the current <table>.png,
 * calls LayerDao.updateLayer and then requests the icon URL asynchronously. A decodable bitmap is
 * saved as <table>.png. If decoding yields null or the request fails, the table name is stored
 * against the icon URL in the ICONCACHE preferences.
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

public class IconUpdateHandler extends PackHandler {
    public IconUpdateHandler(Context context) {
        super(context);
    }


        @Override
        public void handle(JSONObject data, final Repository repository) {
            try {

                if (repository instanceof LayerDao) {
                    final LayerDao.Layer2 layer = LayerDao.Layer2.fromJson(data);
                    File path = new File(context.getCacheDir()+"/icons" );
                    if(!path.exists())
                        path.mkdir();
                    File file = new File(context.getCacheDir()+"/icons/" + layer.getTable()+".png");
                    if(file.exists())
                        file.delete();
                    // An update failure is printed but does not stop the icon refresh.
                    try {
                        ((LayerDao) repository).updateLayer(layer);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // The old file is already gone, so until this callback saves a new image the
                    // table has no cached icon.
                    ApiClient.requestStream(ApiClient.HttpMethod.GET, layer.getIconUrl(), null, new ApiClient.SuccessCallback<InputStream>() {
                        @Override
                        public void onSuccess(InputStream data) {
                            Bitmap bitmap = BitmapFactory.decodeStream(data);
                            // A null bitmap means the stream could not be decoded; the URL is kept
                            // under the table name and nothing is saved.
                            if (bitmap == null) {
                                SharedPreferences.Editor editor = context.getSharedPreferences("ICONCACHE", Context.MODE_PRIVATE).edit();
                                editor.putString(layer.getTable(), layer.getIconUrl());
                                editor.apply();
                                return;
                            }
                            BitmapUtils2.saveAsPng(bitmap, context.getCacheDir()+"/icons/" , layer.getTable());
                        }
                    }, new ApiClient.ErrorCallback() {
                        @Override
                        public void onError(Exception exception) {
                            // Request errors leave the same ICONCACHE entry as decode failures,
                            // overwriting any earlier URL for that table.
                            SharedPreferences.Editor editor = context.getSharedPreferences("ICONCACHE", Context.MODE_PRIVATE).edit();
                            editor.putString(layer.getTable(), layer.getIconUrl());
                            editor.apply();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
