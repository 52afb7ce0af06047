/*
 * Loads player avatars into image views and builds the parameters for the "profileAvatar" API
 * call. loadAvatar first shows any URL kept in the "CACHE" preferences under
 * "avatar_url_<playerId>". It then requests the avatar, stores the returned "pic" URL under that
 * key and loads it. When buildParams is asked to send a photo, loadBitmap decodes the image, fixes
 * its EXIF orientation, crops it to a centred square, masks it to a circle and scales it to
 * 250x250. buildParams then sends it as Base64 PNG text with an MD5 of that text.
 */
package org.zenvevex.neshan.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.tools.c.ApiClient;
import org.zenvevex.neshan.tools.c.ImageCache;
import org.zenvevex.neshan.zurich.session.UserProfile;

public class AvatarLoader {
    /**
     * When isDefaultPhoto is true, uri is never read and only a playerId is added; a playerId of
     * -1 means the id comes from UserProfile instead. When it is false, the image at uri is
     * encoded and sent along with "filetype".
     */
    private static Map<String, String> buildParams(Context context, Uri uri, boolean isDefaultPhoto, int playerId) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV7");
        params.put("method", "profileAvatar");
        params.put("uuid", AppHelper.getLoginToken(context));
        params.put("resName", "res");
        if (isDefaultPhoto) {
            if (playerId != -1)
                params.put("playerId", "" + playerId);
            else
                params.put("playerId", "" + UserProfile.getInstance(context).getPlayerId());
        } else {
            Bitmap bitmap = loadBitmap(context, uri);
            // If decoding fails, the photo keys are still sent, with empty values, and filetype is
            // still "png".
            if (bitmap == null) {
                params.put("photo", "");
                params.put("photoMD5", "");
            } else {
                String avatarBase64 = encodeToBase64(bitmap);
                params.put("photo", avatarBase64);
                // The MD5 is taken over the Base64 text, not over the PNG bytes.
                params.put("photoMD5", StringUtils.md5(avatarBase64));
            }

            params.put("filetype", "png");
        }
        return params;
    }

    /**
     * Tries the content resolver first; on IOException the URI path is treated as a plain file
     * path.
     */
    private static Bitmap loadBitmap(Context context, Uri imageUri) {
        Bitmap bitmap;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
        } catch (IOException e) {
            bitmap = BitmapFactory.decodeFile(imageUri.getPath());
        }
        if (bitmap == null) {
            return null;
        }
        // Orientation is fixed before cropping, so the square is cut from the upright image.
        bitmap = BitmapUtils2.fixOrientation(context, bitmap, imageUri);

        // The shorter side sets the square, e.g. 1200x800 gives a centred 800x800 crop.
        // OPTIONS_RECYCLE_INPUT recycles the uncropped bitmap, so only the returned one may be
        // used afterwards.
        int bitmapSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, bitmapSize, bitmapSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        bitmap = BitmapUtils2.toCircle(bitmap);
        // Every avatar ends at a fixed 250x250 whatever the source size; filter=false scales
        // without bilinear smoothing.
        bitmap = Bitmap.createScaledBitmap(bitmap, 250, 250, false);

        return bitmap;
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect. Base64.DEFAULT breaks the text into
     * lines.
     */
    public static String encodeToBase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);

        byte[] bytes = baos.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * Two stages: a cached URL is shown on the UI thread, then a network request refreshes both
     * the image and the cache. If the cache has no entry, nothing is shown until the request
     * succeeds.
     */
    public static void loadAvatar(Activity activity, ImageView imageView, int playerId, int placeholderRes) {
        activity.runOnUiThread(() -> {
            String cachedAvatarUrl = activity.getSharedPreferences("CACHE", 0)
                    .getString("avatar_url_" + playerId, null);
            if (cachedAvatarUrl != null) {
                ImageCache.getDiskCache(activity).load(cachedAvatarUrl)
                        .placeholder(placeholderRes).error(placeholderRes).into(imageView);
            }
        });
        // The request is built with uri null and isDefaultPhoto true, so only the playerId is
        // sent. It is issued without waiting for the cached load.
        ApiClient.requestOnActivity(activity, buildParams(activity, null, true, playerId),
                new ApiClient.SuccessCallback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // The response must contain res.data.pic. A missing key throws
                            // JSONException, which is only printed, so the cached image stays.
                            String avatarUrl = response.getJSONObject("res")
                                    .getJSONObject("data")
                                    .getString("pic");
                            // Cached per playerId; apply() writes in the background.
                            activity.getSharedPreferences("CACHE", 0)
                                    .edit()
                                    .putString("avatar_url_" + playerId, avatarUrl)
                                    .apply();
                            ImageCache.getDiskCache(activity).load(avatarUrl)
                                    .placeholder(placeholderRes).error(placeholderRes).into(imageView);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, null);
    }



}
