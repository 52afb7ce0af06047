/*
 * Bitmap helpers for rotation, proportional sizing, PNG saving, circular masking, EXIF-based
 * orientation correction and exact-colour replacement. fixOrientation reads the EXIF orientation
 * of the image behind a URI and calls rotate for 90, 180 or 270 degrees. On older API levels it
 * reaches the file through getFilePath. loadOriented pairs decoding with that correction. toCircle
 * and fixOrientation are package-private and are also called by AvatarLoader.
 */
package org.zenvevex.neshan.helper;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils2 {

    /**
     * Works on a mutable ARGB_8888 copy of the same width and height, cleared to transparent, with
     * src drawn rotated about the centre. It returns null if the copy fails with OutOfMemoryError.
     */
    public static Bitmap rotate(Bitmap src, double degree) {
        Bitmap rotatedBitmap = null;
        try {
            rotatedBitmap = src.copy(Bitmap.Config.ARGB_8888, true);
            rotatedBitmap.eraseColor(0x00000000);
            Canvas canvas = new Canvas(rotatedBitmap);

            Matrix matrix = new Matrix();
            // The pivot uses integer division, so for odd sizes the centre is rounded down.
            matrix.setRotate((float) degree, canvas.getWidth() / 2, canvas.getHeight() / 2);
            canvas.drawBitmap(src, matrix, null);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return rotatedBitmap;
    }

    /**
     * The longer side becomes size and the other side is scaled in proportion with integer
     * division, e.g. 400x300 with size 100 gives (100, 75). A square input takes the else branch
     * and gives (size, size).
     */
    public static Point scaledSize(Bitmap bitmap, int size)
    {
        Point ret = new Point();
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        if (bw > bh)
        {
            ret.x = size;
            ret.y = size * bh / bw;
        }
        else
        {
            ret.x = size * bw / bh;
            ret.y = size;
        }
        return ret;
    }

    /**
     * Writes <path>/<name>.png, overwriting an existing file. mkdir creates only the last
     * directory level, so nothing is written when a parent directory is missing. Write errors are
     * only printed.
     */
    public static void saveAsPng(Bitmap bitmap, String path, String name) {
        File dir = new File(path);
        if (dir.exists() || dir.mkdir()) {
            File pic = new File(dir, name + ".png");

            FileOutputStream fout;
            try {
                fout = new FileOutputStream(pic);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
                fout.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws an opaque circle on a transparent canvas, then draws the bitmap through it. The radius
     * is half the height, so the circle fills the image exactly only for square input, as
     * AvatarLoader supplies.
     */
    static Bitmap toCircle(Bitmap bitmap) {
        Bitmap ret = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(ret);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        // A fully transparent background keeps alpha 0 outside the circle after SRC_IN.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getHeight() / 2, paint);

        // SRC_IN keeps source pixels only where the destination already has alpha, so the circle
        // acts as the mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return ret;
    }

    /**
     * Uses the same decode fallback as AvatarLoader.loadBitmap, without cropping or resizing.
     */
    public static Bitmap loadOriented(Context context, Uri imageUri) {
        Bitmap bitmap;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
        } catch (IOException e) {
            bitmap = BitmapFactory.decodeFile(imageUri.getPath());
        }
        return fixOrientation(context, bitmap, imageUri);
    }

    static Bitmap fixOrientation(Context context, Bitmap bitmap, Uri imageUri) {
        // Above API 23 (M) the EXIF data is read from a stream opened on the URI. On M and
        // older it is read from a file path.
        try {
            // On M and older the EXIF data is read from the file path found through the
            // MediaStore DATA column for this URI.
            ExifInterface ei;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
                    ei = new ExifInterface(in);
                }
            } else
                ei = new ExifInterface(getFilePath(context, imageUri));
            // A missing tag reads as ORIENTATION_NORMAL, so the bitmap is unchanged. Mirrored and
            // transposed orientations also fall to default without any change.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotate(bitmap, 90.0);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotate(bitmap, 180.0);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotate(bitmap, 270.0);
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            // On IOException the input bitmap is returned unrotated.
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns the DATA column of the first row, or "" when the query returns no cursor or no rows.
     */
    private static String getFilePath(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            // Only the DATA column is requested.
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                return cursor.getString(column_index);
            } else
                return "";
        } finally {
            // Runs on every path, including the early returns, so the cursor is always released.
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * from and to are string resource ids whose text Color.parseColor must accept, e.g. "#FF0000";
     * any other text throws IllegalArgumentException. The drawable must be a BitmapDrawable, or
     * the cast throws.
     */
    public static Bitmap replaceColorFromResources(Context context, Drawable drawable, int from, int to) {
        int oldColor = Color.parseColor(context.getResources().getString(from));
        int newColor = Color.parseColor(context.getResources().getString(to));
        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();

        return replaceColor(bitmap, oldColor, newColor);
    }

    /**
     * Matches the exact ARGB value, alpha included: oldColor 0xFFFF0000 does not match a pixel of
     * 0x80FF0000. The input is copied, so it is not changed, and the check runs once per pixel.
     */
    public static Bitmap replaceColor(Bitmap imageToChange, int oldColor, int newColor) {
        Bitmap colorSwappedImage = imageToChange.copy(Bitmap.Config.ARGB_8888, true);
        for (int x = 0; x < colorSwappedImage.getWidth(); x++) {
            for (int y = 0; y < colorSwappedImage.getHeight(); y++) {
                int color = colorSwappedImage.getPixel(x, y);
                if (color == oldColor) {
                    colorSwappedImage.setPixel(x,y,newColor);
                }
            }
        }
        return colorSwappedImage;
    }
}
