package org.zenvevex.neshan.tools.c;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.b.a.d;
import com.b.a.m;
import com.b.a.t;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.zenvevex.neshan.helper.StringUtils;

public class ImageCache {
    private static t memoryCache = null;
    private static t smallCache = null;
    private static t diskCache = null;

    public static t getMemoryCache(Context context) {
        if (memoryCache == null) {
            memoryCache = new t.a(context).a(new m(20)).a();
        }
        return memoryCache;
    }

    public static t getDiskCache(Context context) {
        if (diskCache == null) {
            diskCache = new t.a(context).a(new DiskCache(context)).a();
        }
        return diskCache;
    }

    public static t getSmallCache(Context context) {
        if (smallCache == null) {
            smallCache = new t.a(context).a(new m(1)).a();
        }
        return smallCache;
    }

    // Stores bitmaps as PNG files in the app cache directory, named by a hash of the key
    private static class DiskCache implements d {
        private final Context context;

        public DiskCache(Context context) {
            this.context = context;
        }

        @Override
        public Bitmap a(String key) {
            Bitmap bitmap = null;
            try {
                String name = StringUtils.md5(key);
                String filePath = context.getCacheDir().getAbsolutePath() + File.separator + name;
                File file = new File(filePath);
                if (file.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bitmap = BitmapFactory.decodeFile(filePath, options);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        public void a(String key, Bitmap bitmap) {
            String name = StringUtils.md5(key);
            String filePath = context.getCacheDir().getAbsolutePath() + File.separator + name;
            File file = new File(filePath);
            if (!file.exists()) {
                FileOutputStream out = null;

                try {
                    out = new FileOutputStream(filePath);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public int a() {
            return 0;
        }

        @Override
        public int b() {
            return Integer.MAX_VALUE;
        }
    }
}
