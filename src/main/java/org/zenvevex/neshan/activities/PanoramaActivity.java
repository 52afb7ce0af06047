/*
 * Shows a spherical panorama for a map position passed in the launching intent, loading metadata
 * first and then image tiles in stages of rising detail. onCreate calls initFromIntent, which
 * posts the position and layer ids as JSON through PanoDataTask; its parsed result sets baseUrl
 * and starts PreviewLoadTask for the returned feature. PreviewLoadTask shows a single zoom-0 tile,
 * then caches and shows two merged zoom-1 tiles, and afterwards starts LayerPreloadTask for every
 * returned layer, plus FullLayerTask, which stitches eight zoom-2 tiles, when high quality is on.
 * navigateLayer steps currentLayerIndex by one and shows a cached image before requesting metadata
 * for the new position. The tasks share bitmapCache, baseUrl and the two layer indexes, which
 * decide whether a finished image still belongs to the visible layer.
 */
package org.zenvevex.neshan.activities;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.panoramagl.PLImage;
import com.panoramagl.PLSpherical2Panorama;
import com.panoramagl.PLView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.AppConfig;
import org.zenvevex.neshan.helper.MapLayers;
import org.zenvevex.neshan.model.FeatureModel;
import org.zenvevex.neshan.model.PanoramaServerResult;
import org.zenvevex.neshan.tools.PanoHotspot;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.core.MapPos;

/**
 * Panorama viewer Activity.
 */
public class PanoramaActivity extends PLView {
    /**
     * Created in bindViews and attached to the view in initFromIntent; every task replaces its
     * image when a download finishes.
     */
    private PLSpherical2Panorama panorama;

    /**
     * Sent as the "layers" array in every metadata request; it stays empty unless a branch in
     * bindViews assigns it.
     */
    private int[] layerIds = new int[0];

    private ProgressBar progressBar;
    /**
     * Maps an exact request body string to the server's response text, so asking again for the
     * same position and layers skips the POST.
     */
    private Map<String, String> jsonCache = new ArrayMap<>();
    /**
     * sizeOf is not overridden, so the limit counts entries: at most 20 bitmaps, the least
     * recently used evicted on the 21st put. Keys are the tile URL prefix plus a zoom digit, and
     * only zoom-1 images are stored.
     */
    private LruCache<String, Bitmap> bitmapCache = new LruCache<>(20);
    /**
     * Comes from the metadata result; each tile task copies it into its urlPrefix field when
     * constructed, so it must be set before a task is created.
     */
    private String baseUrl;

    private ImageButton autoRotateButton;
    private boolean autoRotateEnabled = false;
    private ImageButton hqButton;
    private boolean hqEnabled = false;
    private ImageButton moreButton;
    /**
     * Layer list from the latest metadata result, assigned in PreviewLoadTask.onPreExecute and
     * searched by code in navigateLayer.
     */
    private List<FeatureModel> layers;

    /**
     * Code of the layer being shown; -1 means none is chosen yet, and then any arriving image is
     * accepted.
     */
    private int currentLayerIndex = -1;
    /**
     * Layer code for which a FullLayerTask was last started; the HQ button compares it with
     * currentLayerIndex to avoid a second fetch.
     */
    private int loadedLayerIndex = -1;

    @Override
    protected View onContentViewCreated(View content) {
        // The panorama content is inserted at index 0 so the overlay buttons and progress bar from
        // the layout, added earlier as children, are drawn after it and stay on top.
        ViewGroup root = (ViewGroup) getLayoutInflater().inflate(R.layout.activity_panorama, null);
        root.addView(content, 0);
        // onCreate reads the fields assigned here after super.onCreate returns, so this callback
        // must have run by then.
        bindViews(root);
        return super.onContentViewCreated(root);
    }

    private void bindViews(ViewGroup root) {
        autoRotateButton = (ImageButton) root.findViewById(R.id.ibAutoRotate);
        hqButton = (ImageButton) root.findViewById(R.id.ibHQ);
        moreButton = (ImageButton) root.findViewById(R.id.ibMore);
        progressBar = (ProgressBar) root.findViewById(R.id.pbLoad);
        panorama = new PLSpherical2Panorama();

        // add hot spots
        PanoHotspot nextHotspot = new PanoHotspot(this, 1L, new PLImage(BitmapFactory.decodeResource(getResources(), R.raw.hotspot)), -20.0f, 0.0f, 0.05f, 0.05f);
        // Ids 1 and 2 match the navigator values that navigateLayer treats as forward and back;
        // the two hotspots differ only in the fourth argument, 0 versus 180.
        PanoHotspot previousHotspot = new PanoHotspot(this, 2L, new PLImage(BitmapFactory.decodeResource(getResources(), R.raw.hotspot)), -20.0f, 180.0f, 0.05f, 0.05f);
        panorama.addHotspot(nextHotspot);
        panorama.addHotspot(previousHotspot);

        // change camera angles
        panorama.getCamera().setFov(55f);
        // Zooming is held between 40 and 110 degrees of field of view; the starting 55 set just
        // above lies inside that range.
        panorama.getCamera().setFovRange(40.0f, 110.0f);


        if ("shiraz".equals("mashhad")) {
            layerIds = new int[]{661}; //Mashhad
        } else if ("shiraz".equals("tehran")) {
            layerIds = new int[]{201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 215, 216, 217, 218, 219, 220, 221, 222, 223, 224, 225};//Tehran
        }
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // initFromIntent starts the network work; setupHqIcon then grays the HQ icon to show the
        // initial off state.
        initFromIntent();
        setupHqIcon();
        setupClickListeners();
    }

    private void setupHqIcon() {
        // mutate gives this button its own drawable state, so the color filter does not tint other
        // users of the same drawable resource.
        hqButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
    }

    private void setupClickListeners() {
        autoRotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag, starts or stops sensor-driven rotation, and swaps the
                // icon to the image for the opposite state.
                autoRotateEnabled = !autoRotateEnabled;
                if (autoRotateEnabled) {
                    startSensorialRotation();
                    autoRotateButton.setImageResource(R.drawable.ic_auto_rotate_off_white_36dp);
                } else {
                    stopSensorialRotation();
                    autoRotateButton.setImageResource(R.drawable.ic_auto_rotate_on_white_36dp);
                }
            }
        });
        hqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hqEnabled = !hqEnabled;
                if (hqEnabled) {
                    hqButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                    // Fetches only when no full layer was started yet or the last one was for
                    // another layer; e.g. loaded 5 and current 5 skips, current 6 fetches. The tag
                    // holds the cd set by PreviewLoadTask.
                    if ((loadedLayerIndex == -1) || (loadedLayerIndex != currentLayerIndex)) {
                        new FullLayerTask((String) hqButton.getTag(), currentLayerIndex).execute(new Void[0]);
                    }
                }
                else {
                    // Turning HQ off only tints the icon; the image already shown stays.
                    hqButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.dark_gray), PorterDuff.Mode.SRC_ATOP);
                }
            }
        });
    }

    private void initFromIntent() {
        setPanorama(panorama);
        // Extras default to 0.0; the MapPos is built as x = longitude, y = latitude and projected
        // from WGS84.
        MapPos position = MapView.projection.fromWgs84(new MapPos(getIntent().getExtras().getDouble("lng", 0.0), getIntent().getExtras().getDouble("lat", 0.0)));
        MapLayers.pointBufferVertices(position, 15.0f, 2);
        // The request carries the raw degrees from the extras, not the projected position.
        returnResultAndFetch(getIntent().getExtras().getDouble("lng", 0.0), getIntent().getExtras().getDouble("lat", 0.0), layerIds);
    }

    /**
     * Builds a body like {"lng":…,"lat":…,"layers":[…]}, sets the activity result to the same
     * coordinates with tag "PANORAMA", and starts PanoDataTask. The result is replaced on every
     * call, so the last fetched position is what the caller receives.
     */
    private void returnResultAndFetch(double lng, double lat, int[] layerIds) {

        try {
            JSONArray layersJSON = new JSONArray();

            for (int layerId : layerIds) {
                layersJSON.put(layerId);
            }
            JSONObject requestJson = new JSONObject();
            requestJson.put("lng", lng);
            requestJson.put("lat", lat);
            requestJson.put("layers", layersJSON);

            Intent resultIntent = new Intent();
            resultIntent.putExtra("lng", lng);
            resultIntent.putExtra("lat", lat);
            resultIntent.putExtra("tag", "PANORAMA");
            setResult(RESULT_OK, resultIntent);
            new PanoDataTask(requestJson.toString()).execute(new Void[0]);

        } catch (JSONException e) {
            // JSONObject.put throws for NaN or infinite doubles; then neither the result is set
            // nor a fetch started.
            e.printStackTrace();
        }
    }

    /**
     * Expects exactly two non-null bitmaps of equal size and returns one twice as wide; e.g. two
     * 512×512 tiles give 1024×512, with the second drawn at x = 512. Both inputs are recycled, so
     * callers must not use them afterwards.
     */
    private Bitmap mergeSideBySide(Bitmap... bitmapsArray) {

        int sideLen = bitmapsArray[0].getWidth();
        int width = sideLen * 2, height = bitmapsArray[0].getHeight();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint offsetPaint = new Paint();
        canvas.drawBitmap(bitmapsArray[0], 0, 0, offsetPaint);
        canvas.drawBitmap(bitmapsArray[1], width / 2, 0, offsetPaint);

        // recycle all source bitmaps
        for (Bitmap b : bitmapsArray) {
            if (b != null)
                b.recycle();
        }


        return bitmap;
    }

    private Bitmap downloadBitmap(String requestURL) throws IOException {
        URL url = new URL(requestURL);
        URLConnection conn = url.openConnection();
        InputStream in = conn.getInputStream();
        try {
            // decodeStream returns null when the data cannot be decoded; the finally block closes
            // the stream even if decoding throws.
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * Runs on the UI thread because it touches views and fields the tasks also use there.
     * Navigator 1 targets currentLayerIndex + 1, 2 targets currentLayerIndex − 1, any other value
     * targets code 0; e.g. current 3 with navigator 2 looks for code 2.
     */
    public void navigateLayer(final long navigator) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                int nextLayer = 0;
                if (navigator == 1)
                    nextLayer = currentLayerIndex + 1;
                if (navigator == 2)
                    nextLayer = currentLayerIndex - 1;

                // The whole list is scanned, so every layer whose code matches triggers a display
                // and a new metadata request.
                for (FeatureModel layer : layers) {

                    if (layer.code == nextLayer) {
                        showLayer(layer.cd, layer.code);
                        // Requesting metadata at the new layer's center restarts the preview chain
                        // and replaces the layers list.
                        returnResultAndFetch(layer.centerX, layer.centerY, layerIds);
                    }
                }
            }
        });
    }

    private void showLayer(String cd, int code) {
        // Builds the same cache key as PreviewLoadTask and LayerPreloadTask: prefix, cd, "&z=",
        // then zoom 1.
        String tileUrl = baseUrl + "PanoSphereProvider.ashx?cd=" + cd + "&z=";
        String cacheKey = tileUrl + 1;
        Bitmap bitmap = bitmapCache.get(cacheKey);
        // Only a cached zoom-1 image is shown, and only then does currentLayerIndex move to code;
        // on a miss both stay unchanged.
        if (bitmap != null) {
            currentLayerIndex = code;
            panorama.setImage(new PLImage(bitmap, false));
        }
    }

    /**
     * Posts the request JSON on a background thread and hands the parsed PanoramaServerResult, or
     * null, to the UI thread.
     */
    private class PanoDataTask extends AsyncTask {

        private String apiBase = AppConfig.apiBaseUrl;
        private String epsPanoData = "GetPanoDataInLayers?prefetch=true&fillxml=false";
        private String data;

        PanoDataTask(String data) {
            this.data = data;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {

            return requestPanoData((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {

            onPanoDataLoaded((PanoramaServerResult) result);
        }

        protected PanoramaServerResult requestPanoData(Void... params) {
            PanoramaServerResult serverResult = null;

            try {

                String fullURL = apiBase + epsPanoData;


                // The whole URL, query included, is lowercased before the request is built.
                String urlLower = fullURL.toLowerCase();
                // Lookup uses the exact body string; a null or empty cached value counts as a
                // miss.
                String responseJson = jsonCache.get(this.data);
                // request the data only when it is not cached yet
                if (responseJson == null || responseJson.length() == 0) {
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    OkHttpClient client = new OkHttpClient();
                    RequestBody body = RequestBody.create(JSON, this.data);
                    Request request = new Request.Builder().url(urlLower).post(body).build();
                    Response response = client.newCall(request).execute();

                    responseJson = response.body().string();
                }

                serverResult = PanoramaServerResult.parse(responseJson);
                // The response is cached only after parse returns without throwing, so text that
                // fails to parse is requested again next time.
                jsonCache.put(this.data, responseJson);

                return serverResult;

            } catch (Exception e) {
                // Any failure yields a null result, which onPanoDataLoaded handles by hiding the
                // progress bar.
                e.printStackTrace();
            }

            return serverResult;
        }

        protected void onPanoDataLoaded(PanoramaServerResult result) {
            super.onPostExecute(result);

            if (result != null) {
                // Must be assigned before PreviewLoadTask is constructed, because its field
                // initializer reads baseUrl.
                baseUrl = result.panoProvider;
                new PreviewLoadTask(result.feature, result.features).execute(new Void[0]);
            } else
                progressBar.setVisibility(View.GONE);
        }

    }

    /**
     * Shows a quick low-detail image for one layer, caches its zoom-1 image, and then starts
     * preloading and, if enabled, the full-detail fetch.
     */
    private class PreviewLoadTask extends AsyncTask {

        /**
         * Field initializers run at construction on the UI thread, capturing baseUrl as it is at
         * that moment.
         */
        private String urlPrefix = baseUrl + "PanoSphereProvider.ashx?cd=";
        Bitmap previewBitmap;
        private String tileUrl;
        private FeatureModel layer;
        private List<FeatureModel> layers;

        PreviewLoadTask(FeatureModel layer, List<FeatureModel> layers) {
            this.layer = layer;
            this.layers = layers;

            tileUrl = urlPrefix + layer.cd + "&z=";
            // On a cache hit fetchPreview downloads nothing and onPreExecute may show the cached
            // image at once.
            previewBitmap = bitmapCache.get(tileUrl + 1);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Publishes the list to the activity so navigateLayer can search it.
            PanoramaActivity.this.layers = layers;
            progressBar.setVisibility(View.VISIBLE);
            // The tag carries this layer's cd for a later HQ button tap.
            hqButton.setTag(layer.cd);

            // Only the first layer ever shown claims currentLayerIndex; later loads keep the index
            // navigateLayer set.
            if (currentLayerIndex == -1) {
                currentLayerIndex = layer.code;
                if(previewBitmap!=null)
                    panorama.setImage(new PLImage(previewBitmap, false));
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPreview((Void[]) params);
        }

        @Override
        protected void onProgressUpdate(Object[] images) {
            showPreviewTile((Bitmap[]) images);
        }

        @Override
        protected void onPostExecute(Object result) {
            onPreviewReady((Void) result);
        }

        protected Void fetchPreview(Void... params) {
            try {
                Bitmap[] bitmaps;
                if (previewBitmap == null) {
                    // The single zoom-0 tile (x=0, y=0, z=0) is published right away so something
                    // is visible during the zoom-1 downloads.
                    String previewUrl = String.format("%s%s&x=%d&y=%d&z=%d", urlPrefix, layer.cd, 0, 0, 0);
                    bitmaps = new Bitmap[1];
                    bitmaps[0] = downloadBitmap(previewUrl);
                    publishProgress((bitmaps));

                    // Zoom 1 has two tiles on one row, x=0 and x=1, merged left to right.
                    String leftUrl = String.format("%s%s&x=%d&y=%d&z=%d", urlPrefix, layer.cd, 0, 0, 1);
                    String rightUrl = String.format("%s%s&x=%d&y=%d&z=%d", urlPrefix, layer.cd, 1, 0, 1);
                    bitmaps = new Bitmap[2];

                    bitmaps[0] = downloadBitmap(leftUrl);
                    bitmaps[1] = downloadBitmap(rightUrl);
                    // The merged image is cached under "&z=1" and published, replacing the zoom-0
                    // preview.
                    cacheTile(mergeSideBySide(bitmaps), 1);
                }
            } catch (IOException e) {
                // An IOException ends the work; tiles already published stay shown and nothing is
                // cached.
                e.printStackTrace();
            }
            return null;
        }

        private void cacheTile(Bitmap tile, int zoom) {
            if (tile != null) {
                bitmapCache.put(tileUrl + zoom, tile);
                publishProgress(new Bitmap[]{tile});
            }
        }

        protected void showPreviewTile(Bitmap... progress) {
            super.onProgressUpdate(progress);
            progressBar.setVisibility(View.VISIBLE);
            // Draws only when no layer is chosen or this task's layer is still current, so a late
            // download does not overwrite a layer navigated to since.
            if (progress[0] != null && (currentLayerIndex == -1 || currentLayerIndex == layer.code)) {
                panorama.setImage(new PLImage(progress[0], false));
            }
        }

        protected void onPreviewReady(Void result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);

            // The full-detail fetch starts here only when HQ is already on; otherwise the HQ
            // button starts it.
            if (hqEnabled)
                new FullLayerTask(layer.cd, layer.code).execute(new Void[0]);
            // Preloading begins only after the preview has finished.
            new LayerPreloadTask(layers).execute(new Void[0]);

        }


    }

    /**
     * Downloads and caches the zoom-1 image of every listed layer not yet in bitmapCache, showing
     * none of them.
     */
    private class LayerPreloadTask extends AsyncTask {
        private String urlPrefix = baseUrl + "PanoSphereProvider.ashx?cd=";
        private List<FeatureModel> layers;

        /**
         * Reused on each iteration; cacheTile reads it, so it must be set earlier in the same
         * iteration.
         */
        private String tileUrl;

        public LayerPreloadTask(List<FeatureModel> layers) {
            this.layers = layers;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return preloadTiles((Void[]) params);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Void[]) values);
        }

        @Override
        protected void onPostExecute(Object result) {
            hideProgress((Void) result);
        }

        protected Void preloadTiles(Void... params) {
            for (FeatureModel layer : layers) {
                tileUrl = urlPrefix + layer.cd + "&z=";
                Bitmap previewBitmap = bitmapCache.get(tileUrl + 1);
                // Layers already cached are skipped; with more than 20 layers, later puts evict
                // earlier entries as the loop goes on.
                if (previewBitmap == null) {
                    try {
                        String leftUrl = String.format("%s%s&x=%d&y=%d&z=%d", urlPrefix, layer.cd, 0, 0, 1);
                        String rightUrl = String.format("%s%s&x=%d&y=%d&z=%d", urlPrefix, layer.cd, 1, 0, 1);

                        Bitmap leftTile = downloadBitmap(leftUrl);
                        Bitmap rightTile = downloadBitmap(rightUrl);
                        Bitmap tile = mergeSideBySide(leftTile, rightTile);
                        cacheTile(tile, 1);

                        // Progress carries no image; it only keeps the bar visible.
                        publishProgress(new Void[0]);
                    } catch (IOException e) {
                        // A failed download skips that layer and the loop continues with the next.
                        e.printStackTrace();
                    }

                }

            }
            return null;
        }

        protected void updateProgress(Void... values) {
            super.onProgressUpdate(values);
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Unlike PreviewLoadTask's version, this stores the image without publishing it.
         */
        private void cacheTile(Bitmap tile, int zoom) {
            if (tile != null)
                bitmapCache.put(tileUrl + zoom, tile);
        }

        protected void hideProgress(Void result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a full-detail image from eight zoom-2 tiles and shows it if its layer is still
     * current; the result is not cached.
     */
    private class FullLayerTask extends AsyncTask {

        private String urlPrefix = baseUrl + "PanoSphereProvider.ashx?cd=";

        private String layerId;
        private int layerIndex;

        FullLayerTask(String layerId, int layerIndex) {
            this.layerId = layerId;
            this.layerIndex = layerIndex;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // Recorded when the task starts, so the HQ check treats this layer as handled while
            // the download is still running.
            loadedLayerIndex = layerIndex;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchTiles((Void[]) params);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Void[]) values);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLayerLoaded((Bitmap) result);
        }

        protected Bitmap fetchTiles(Void... params) {
            try {
                // Zoom 2 is a grid with x 0–3 and y 0–1, fetched column by column: (0,0), (0,1),
                // (1,0) and so on; stitchTiles places tiles by this argument order.
                String url = String.format("%s%s&x=%d&y=%d&z=%d", urlPrefix, layerId, 0, 0, 2);
                Bitmap tile1 = downloadBitmap(url);
                // Each progress call only keeps the bar visible.
                publishProgress(new Void[0]);

                url = String.format("%s%s&x=%d&y=%d&z=%d", urlPrefix, layerId, 0, 1, 2);
                Bitmap tile2 = downloadBitmap(url);
                publishProgress(new Void[0]);

                url = String.format("%s%s&x=%d&y=%d&z=%d", urlPrefix, layerId, 1, 0, 2);
                Bitmap tile3 = downloadBitmap(url);
                publishProgress(new Void[0]);

                url = String.format("%s%s&x=%d&y=%d&z=%d", urlPrefix, layerId, 1, 1, 2);
                Bitmap tile4 = downloadBitmap(url);
                publishProgress(new Void[0]);

                url = String.format("%s%s&x=%d&y=%d&z=%d", urlPrefix, layerId, 2, 0, 2);
                Bitmap tile5 = downloadBitmap(url);
                publishProgress(new Void[0]);

                url = String.format("%s%s&x=%d&y=%d&z=%d", urlPrefix, layerId, 2, 1, 2);
                Bitmap tile6 = downloadBitmap(url);
                publishProgress(new Void[0]);

                url = String.format("%s%s&x=%d&y=%d&z=%d", urlPrefix, layerId, 3, 0, 2);
                Bitmap tile7 = downloadBitmap(url);
                publishProgress(new Void[0]);

                url = String.format("%s%s&x=%d&y=%d&z=%d", urlPrefix, layerId, 3, 1, 2);
                Bitmap tile8 = downloadBitmap(url);
                publishProgress(new Void[0]);

                return stitchTiles(tile1, tile2, tile3, tile4, tile5, tile6, tile7, tile8);
            } catch (IOException e) {
                // Any IOException discards every tile downloaded so far and returns null, leaving
                // the current image unchanged.
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Assumes all eight tiles share the first tile's size; e.g. 512×512 tiles give 2048×1024,
         * and argument i lands at x = (i / 2) × 512, y = (i % 2) × 512, so index 5 goes to (1024,
         * 512).
         */
        private Bitmap stitchTiles(Bitmap... bitmapsArray) {
            int sideLen = bitmapsArray[0].getWidth();
            int subWidth = sideLen, subHeight = bitmapsArray[0].getHeight();
            int width = 4 * subWidth, height = 2 * subHeight;

            // tiles form a grid of 4 columns and 2 rows, filled column by column
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint offsetPaint = new Paint();
            int columns = 4;
            canvas.drawBitmap(bitmapsArray[0], 0, 0, offsetPaint);
            canvas.drawBitmap(bitmapsArray[1], 0, height / 2, offsetPaint);

            canvas.drawBitmap(bitmapsArray[2], (width / columns), 0, offsetPaint);
            canvas.drawBitmap(bitmapsArray[3], (width / columns), height / 2, offsetPaint);

            canvas.drawBitmap(bitmapsArray[4], 2 * (width / columns), 0, offsetPaint);
            canvas.drawBitmap(bitmapsArray[5], 2 * (width / columns), height / 2, offsetPaint);

            canvas.drawBitmap(bitmapsArray[6], (3 * (width / columns)), 0, offsetPaint);
            canvas.drawBitmap(bitmapsArray[7], (3 * (width / columns)), height / 2, offsetPaint);

            // recycle all source bitmaps
            for (Bitmap b : bitmapsArray) {
                if (b != null)
                    b.recycle();
            }


            return bitmap;
        }

        protected void updateProgress(Void... values) {
            super.onProgressUpdate(values);
            progressBar.setVisibility(View.VISIBLE);
        }

        protected void onLayerLoaded(Bitmap result) {
            super.onPostExecute(result);

            // Shown only when no layer is chosen or this task's layer is still current; otherwise
            // the stitched image is dropped.
            if (result != null && ((currentLayerIndex == -1) || (currentLayerIndex == layerIndex))) {
                panorama.setImage(new PLImage(result, false));
            }
            progressBar.setVisibility(View.GONE);
        }
    }

}
