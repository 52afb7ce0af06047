/*
 * Provides three Picasso instances that differ only in their memory cache. One uses a
 * default-sized LruCache, one an LruCache with a maximum size of 1, and one DiskCache, which keeps
 * bitmaps as files in the app cache directory. Each getter creates its instance on the first call
 * and returns that same one afterwards. Only the first context passed to a getter is kept.
 */
package org.zenvevex.neshan.tools.c;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.squareup.picasso.Cache;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.zenvevex.neshan.helper.StringUtils;

public class ImageCache {
    private static Picasso memoryCache = null;
    private static Picasso smallCache = null;
    private static Picasso diskCache = null;

    public static Picasso getMemoryCache(Context context) {
        if (memoryCache == null) {
            memoryCache = new Picasso.Builder(context).memoryCache(new LruCache(context)).build();
        }
        return memoryCache;
    }

    public static Picasso getDiskCache(Context context) {
        if (diskCache == null) {
            diskCache = new Picasso.Builder(context).memoryCache(new DiskCache(context)).build();
        }
        return diskCache;
    }

    public static Picasso getSmallCache(Context context) {
        if (smallCache == null) {
            smallCache = new Picasso.Builder(context).memoryCache(new LruCache(1)).build();
        }
        return smallCache;
    }

    // Stores bitmaps as PNG files in the app cache directory, named by a hash of the key
    private static class DiskCache implements Cache {
        /**
         * Used only to find getCacheDir on each access; it is the context from the first
         * getDiskCache call.
         */
        private final Context context;

        public DiskCache(Context context) {
            this.context = context;
        }

        @Override
        public Bitmap get(String key) {
            // Returns null, which Picasso treats as a miss, both when no file exists and when
            // reading or decoding throws.
            Bitmap bitmap = null;
            try {
                // The MD5 of the key becomes the file name, so keys of any length or character map
                // to a fixed-length name.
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
        public void set(String key, Bitmap bitmap) {
            String name = StringUtils.md5(key);
            String filePath = context.getCacheDir().getAbsolutePath() + File.separator + name;
            File file = new File(filePath);
            // An existing file is never overwritten, so the first bitmap stored for a key stays
            // until clear or clearKeyUri deletes it.
            if (!file.exists()) {
                FileOutputStream out = null;

                try {
                    out = new FileOutputStream(filePath);
                    // PNG is lossless, so the quality value 100 has no effect on the output.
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
        public int size() {
            // Reports zero used against an unlimited maximum. Nothing in this class evicts files,
            // so they accumulate until cleared.
            return 0;
        }

        @Override
        public int maxSize() {
            return Integer.MAX_VALUE;
        }

        /**
         * Deletes every file of this cache, the ones in the cache directory named by a key hash.
         */
        @Override
        public void clear() {
            File[] files = context.getCacheDir().listFiles();
            if (files != null) {
                for (File file : files) {
                    // Any other file in the cache directory with a 32-character lowercase hex name
                    // also matches and is deleted along with the cache entries.
                    if (file.isFile() && file.getName().matches("[0-9a-f]{32}")) {
                        file.delete();
                    }
                }
            }
        }

        /**
         * Deletes the file of the given uri. Picasso keys a plain request as the uri followed by a
         * newline.
         */
        @Override
        public void clearKeyUri(String keyPrefix) {
            // Only the entry for the plain-request key is removed; entries stored under other keys
            // for the same uri remain.
            File file = new File(context.getCacheDir().getAbsolutePath() + File.separator + StringUtils.md5(keyPrefix + "\n"));
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
