/*
 * Fills a map bottom sheet either for a named place or for a bare tapped coordinate, choosing the
 * mode from the fragment arguments in setupViews. Both modes pass through showPlaceActions, which
 * stores the position in extras under "pos" and builds the frequent actions and the numbered menu
 * that onMenuItemClick dispatches on. In coordinate mode, showNewPoint places a marker, recenters
 * the map and starts two background tasks. One finds the nearest road to retitle the header and
 * set an icon, and the other asks a panorama server for a nearby street image. The isPersonalPlace
 * and zoomLevel fields set by the chosen mode later decide how onStateChange recenters the map.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.AppConfig;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.activities.PanoramaActivity;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.MapBottomSheetFragment;
import org.zenvevex.neshan.helper.BitmapUtils2;
import org.zenvevex.neshan.helper.DensityUtils;
import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.helper.TypefaceManager;
import org.zenvevex.neshan.helpers.ActivityNavigator;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.helpers.RoadNameHelper;
import org.zenvevex.neshan.map.LayerResources;
import org.zenvevex.neshan.map.nodes.POINode;
import org.zenvevex.neshan.model.PanoramaServerResult;
import org.zenvevex.neshan.model.a.OptionItem;
import org.zenvevex.neshan.model.ListItem;
import org.zenvevex.neshan.routing.directions.PointCache;
import org.zenvevex.neshan.tools.c.ImageCache;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.widget.BottomSheetLayout.BottomSheetLayout;
import org.zenvevex.neshan.zurich.request.RoadEntity;
import org.zenvevex7.core.MapPos;

/**
 * Shows the details of a selected map point or place on the bottom sheet
 */
public class RoadDetailFragment2 extends MapBottomSheetFragment {


    /**
     * Created only when a panorama server is configured; until then panoramaView and panoramaImage
     * stay null, which is why onPeekState checks panoramaImage first.
     */
    private View panoramaView;
    private ImageView panoramaImage;
    /**
     * Both separators are added hidden, and only bottomDivider is made visible, once a nearby
     * panorama is found.
     */
    private View topDivider;
    private View bottomDivider;

    /**
     * True in place mode, where it hides the personal-save and add-place actions and makes
     * onStateChange return to zoomLevel rather than the current map zoom.
     */
    private boolean isPersonalPlace = false;
    private float zoomLevel = 0f;

    @Override
    protected void setupViews() {
        super.setupViews();



        // This position is treated as map-projection coordinates throughout; it is converted to
        // WGS84 only for the panorama lookup and for sharing.
        final MapPos pos = new MapPos(getArguments().getDouble("x"), getArguments().getDouble("y"));
        String title = getArguments().getString("title");
        String subTitle = getArguments().getString("type");
        float zoom = getArguments().getFloat("zoom");

        // Place mode needs a non-empty title, a non-empty type and a positive zoom; a missing
        // "zoom" argument reads as 0 from the Bundle, so it falls through to coordinate mode.
        if (StringUtils.hasText(title) && StringUtils.hasText(subTitle) && zoom > 0) {
            showPlace(pos, title, subTitle, zoom);
            // An event also has a description and the icon of its kind.
            setHeader2(getArguments().getString("description"), R.color.text, R.color.white);
            // A missing "icon" argument reads as 0, which is never a valid resource id, so the
            // icon is only replaced when one was supplied.
            if (getArguments().getInt("icon") != 0)
                setIcon(getResources().getDrawable(getArguments().getInt("icon")), null, 1f);
        } else {
            showCoordinates(pos);
        }
    }

    /**
     * The flag must be set before showPlaceActions runs, because that method reads it to decide
     * which actions to offer; the title becomes header 1 and the type picks the layer icon.
     */
    private void showPlace(final MapPos pos, final String type, final String subType, float zoom) {
        isPersonalPlace = true;
        zoomLevel = zoom;
        addPeekOffset(16);
        showPlaceActions(pos);
        setHeader1(type, R.color.theme_color, R.color.white);

        setIcon(LayerResources.loadIcon(getContext(), subType), null, 1f);
        ((MainActivity) getActivity()).getBottomSheet().setCanExpand(false);
        // No background lookup runs in place mode, so the loading indicator is hidden right away.
        hideLoading();
        // The routing target title is read from header 1 when the button is tapped, not when it is
        // set.
        setActionButton(R.drawable.ic_directions_white_24dp, new Runnable() {
            @Override
            public void run() {
                ((MainActivity) getActivity()).openRouting(null, null, pos, getHeader1Text());
            }
        });
    }


    private void showCoordinates(MapPos pos) {
        // Cleared before showPlaceActions so that the personal-save and add-place entries are
        // offered for a bare coordinate.
        isPersonalPlace = false;
        showPlaceActions(pos);
        showNewPoint(pos);
        ((MainActivity) getActivity()).getBottomSheet().setCanExpand(true);
    }

    /**
     * WGS84 position last opened in the panorama viewer, set by the panorama click handler and
     * compared against in onMapPositionChanged.
     */
    private MapPos lastPos;

    /**
     * Rebuilds the sheet unless the converted position exactly equals lastPos; doubles are
     * compared with !=, so any tiny difference triggers a rebuild, and while lastPos is null every
     * call rebuilds.
     */
    public void onMapPositionChanged(MapPos mapPos) {
        MapPos position = MapView.projection.toWgs84(mapPos);
        if (lastPos == null
                || position.getX() != lastPos.getX()
                || position.getY() != lastPos.getY()) {
            resetViews();
            // Receives the original map-projection position, not the converted WGS84 one used for
            // the comparison.
            showCoordinates(mapPos);
        }
    }

    public void showPoi(final POINode poi) {
        // Clears the previous content before switching to place mode for the tapped POI.
        resetViews();
        showPlace(poi.getPosition(), poi.getName(), poi.getIconName(), poi.getZoom());
    }

    @Override
    protected void onMenuItemClick(int id) {
        super.onMenuItemClick(id);
        // These ids match the ListItem ids added in showPlaceActions; ids 1 and 2 are only added
        // outside place mode, so in place mode only 0 and 3 can arrive.
        switch (id) {
            case 0:
                showNearby();
                break;
            case 1:
                addPersonalPlace();
                break;
            case 2:
                addPlace();
                break;
            case 3:
                shareLocation2();
                break;
        }


    }

    /**
     * Builds a plain-text share: an optional title line, then a map query with latitude before
     * longitude, because the WGS84 MapPos keeps longitude in x. For example x=52.5, y=29.6 gives
     * "q=29.6,52.5".
     */
    private void shareLocation2() {
        Intent sharer = new Intent(Intent.ACTION_SEND);
        sharer.setType("text/plain");

        StringBuilder body = new StringBuilder();
        // A title is only stored once PoiLoaderTask's applyPoi has run, so a share sent before
        // that has no title line.
        if (extras.get("title") != null) {
            body.append(extras.get("title")).append('\n');
        }

        MapPos pos = MapView.projection.toWgs84((MapPos) extras.get("pos"));
        body.append("http://maps.google.com/maps?");
        body.append("q=")
                .append(pos.getY()).append(",")
                .append(pos.getX());

        sharer.putExtra(Intent.EXTRA_TEXT, body.toString());
        startActivity(Intent.createChooser(sharer, getResources().getString(R.string.share)));
    }

    private void addPlace() {
        // Passes the map-projection position together with the current zoom, rotation and focus
        // point of the map view.
        MapPos pos = (MapPos) extras.get("pos");
        MapView mapView = getMapView();
        ActivityNavigator.openAddPoint(getContext(), 1,
                pos.getX(), pos.getY(), -1, -1, mapView.getZoom(),
                mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
    }

    private void showPlaceActions(final MapPos pos) {
        // When the main sheet is inactive, it collapses and returns before "pos" is stored, so
        // extras keep whatever position was stored earlier.
        if (isMainSheetInactive()) {
            collapseSheet2();
            return;
        }
        // Read later by the share action, addPlace and onStateChange.
        extras.put("pos", pos);
        final List frequent = new ArrayList<>();
        // "near" and "share" are always offered; "personal" is added only for a bare coordinate.
        frequent.add(frequentActions.get("near"));
        frequent.add(frequentActions.get("share"));
        if (!isPersonalPlace)
            frequent.add(frequentActions.get("personal"));
        setFrequentActions(frequent);
        menuItems.add(new ListItem(0, "این دوروبرها"));
        if (!isPersonalPlace) {
            menuItems.add(new ListItem(1, "ذخیره در مکان\u200cهای شخصی"));
            menuItems.add(new ListItem(2, "اضافه کردن مکان"));
        }
        menuItems.add(new ListItem(3, "اشتراک گذاری"));

     // Row showing the formatted coordinates; tapping it copies the same text, with its digits
     // normalized, to the clipboard.
     OptionItem item = new OptionItem(StringUtils.formatCoordinates(pos), R.drawable.ic_gps_fixed_white_18dp, new Runnable() {
     @Override
     public void run() {
     AppHelper.copyToClipboard(getActivity(), StringUtils.normalizeDigits(StringUtils.formatCoordinates(pos)), "موقعیت");
     }
     });

     addListItem(item, true);

        // The extra share button is shown only if that messaging app package is installed.
        if (AppHelper.isPackageInstalled(getContext(), "org.telegram.messenger"))
            showTelegramButton();
        // Place mode later adds another 16 on top of this 8, so the two modes end up with
        // different peek offsets.
        addPeekOffset(8);
        showMoreButton();
        expandToPeek();
    }

    private void showNewPoint(final MapPos pos) {
        setActionButton(R.drawable.ic_directions_white_24dp, new Runnable() {
            @Override
            public void run() {
                ((MainActivity) getActivity()).openRouting(null, null, pos, getHeader1Text());
            }
        });
        ((MainActivity) getActivity()).getMapFragment().showMarker(pos);
        ((MainActivity) getActivity()).getMapView().moveTo(pos, ((MainActivity) getActivity()).getMapView().getZoom(), 0.5f);

        // Placeholder header that applyPoi replaces with the nearest road's title when one is
        // found.
        setHeader1("نقطه انتخاب شده", R.color.theme_color, R.color.white);
        setIcon(getResources().getDrawable(R.drawable.ic_marker), null, 1f);
        addListItem(new OptionItem("اضافه کردن مکان جدید", R.drawable.ic_add_location_white_18dp, new Runnable() {
            @Override
            public void run() {
                MapView mapView = getMapView();
                ActivityNavigator.openAddPoint(getContext(), 1,
                        pos.getX(), pos.getY(), -1, -1, mapView.getZoom(),
                        mapView.getMapRotation(), mapView.getFocusPos().getX(), mapView.getFocusPos().getY());
            }
        }), true);

        // The separators are kept in fields so that PanoramaLookupTask can reveal the bottom one
        // later.
        topDivider = addSeparator(false);
        topDivider.setVisibility(View.GONE);
        bottomDivider = addSeparator(false);
        bottomDivider.setVisibility(View.GONE);

        if (AppConfig.panoramaServer != null) {
            panoramaView = createPanoramaView();
            panoramaView.setVisibility(View.GONE);
            // The lookup uses WGS84, and the same WGS84 position is kept as the view's tag for the
            // click handler to read.
            MapPos wgsPos = MapView.projection.toWgs84(pos);
            new PanoramaLookupTask(wgsPos.getX(), wgsPos.getY(), getPanoramaLayerIds()).execute();
            panoramaView.setTag(wgsPos);
        }

        // Started with the map-projection position; its result retitles the header and sets the
        // icon.
        new PoiLoaderTask().execute(pos);
    }

    // Panorama layers are only defined for some cities; this build is for shiraz
    private int[] getPanoramaLayerIds() {
        int[] layers = new int[0];
        if ("shiraz".equals("mashhad")) {
            layers = new int[]{661};
        } else if ("shiraz".equals("tehran")) {
            layers = new int[]{201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 215, 216, 217, 218, 219, 220, 221, 222, 223, 224, 225};
        }
        return layers;
    }

    @Override
    protected void resetViews() {
        super.resetViews();

        // Also clears the layer manager, so map content added for the previous selection does not
        // remain.
        getLayerManager().clear();
    }

    /**
     * Inflates the panorama row, sets its label typeface and adds it to the sheet at 96dp high.
     * Tapping it opens the panorama screen for the tagged WGS84 position with request code 5050,
     * and any exception is only printed.
     */
    private View createPanoramaView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.bsl_panorama, null);
        TextView panoramaImageText = (TextView) view.findViewById(R.id.tvPanoramaImage);
        panoramaImageText.setTypeface(TypefaceManager.getInstance(getContext()).getTypeface());
        panoramaImage = (ImageView) view.findViewById(R.id.ivPanoramaImage);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(getActivity(), PanoramaActivity.class);
                    // Recording the position here is what lets onMapPositionChanged skip a rebuild
                    // for this same position.
                    lastPos = (MapPos) v.getTag();
                    intent.putExtra("lng", lastPos.getX());
                    intent.putExtra("lat", lastPos.getY());
                    getActivity().startActivityForResult(intent, 5050);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        addContentViewWithParams(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DensityUtils.dpToPx(getContext(), 96f)));
        return view;
    }

    /**
     * Cache-first icon loading. If cacheDir/icons/<icon>.png is missing, the asset
     * icons/<icon>.png is decoded, or icons/marker.png if that asset does not exist, and the
     * bitmap is saved to the cache; otherwise the cached file is decoded. An IOException
     * propagates, and applyPoi then falls back to ic_marker.
     */
    private Drawable loadIcon(String icon) throws IOException {
        String cacheDir = getActivity().getCacheDir() + "/icons/";
        BitmapDrawable drawable;
        if (!new File(cacheDir + icon + ".png").exists()) {
            InputStream inputStream = null;
            try {
                inputStream = getActivity().getAssets().open("icons/" + icon + ".png");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                inputStream = getActivity().getAssets().open("icons/marker.png");
            }
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            BitmapUtils2.saveAsPng(bitmap, cacheDir, icon);
            drawable = new BitmapDrawable(getResources(), bitmap);
        } else {
            drawable = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(cacheDir + icon + ".png"));
        }
        return drawable;
    }

    @Override
    public void onPeekState() {
        super.onPeekState();
        // A String tag is a panorama URL deferred by PanoramaLookupTask while the sheet was not
        // expanded; it is loaded here and the tag cleared, so each URL loads once.
        if (panoramaImage != null && panoramaImage.getTag() != null
                && panoramaImage.getTag() instanceof String) {
            ImageCache.getSmallCache(getActivity()).load((String) panoramaImage.getTag())
                    .into(panoramaImage);
            panoramaImage.setTag(null);
        }
    }

    @Override
    public void onStateChange(int to) {
        super.onStateChange(to);
        if (!isPersonalPlace) {
            if (to == 0) {
                if (extras.get("pos") != null)
                    ((MainActivity) getActivity()).getMapView().moveTo((MapPos) extras.get("pos"), ((MainActivity) getActivity()).getMapView().getZoom(), 0.5f);
            } else if (to == 1) {
                if (extras.get("pos") != null)
                    centerOnPositionDefaultZoom((MapPos) extras.get("pos"), DensityUtils.dpToPx(getContext(), peekHeight - 56), true);
            }
        }else{
            if (to == 0) {
                if (extras.get("pos") != null)
                    ((MainActivity) getActivity()).getMapView().moveTo((MapPos) extras.get("pos"), zoomLevel, 0.5f);
            } else if (to == 1) {
                if (extras.get("pos") != null)
                    centerOnPositionDefaultZoom((MapPos) extras.get("pos"), DensityUtils.dpToPx(getContext(), peekHeight - 56), true);
            }
        }
    }

    @Override
    public void onViewResumed() {
        super.onViewResumed();

        // The layers are cleared on resume only when the fragment is hosted by MainActivity.
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            getLayerManager().clear();
        }
    }

    /**
     * The JSON body is built in the constructor on the calling thread and posted in the
     * background. The result is only shown if the panorama centre lies within 15 projection units
     * of the requested point. The constructor takes longitude before latitude.
     */
    private class PanoramaLookupTask extends AsyncTask<Void, Void, PanoramaServerResult> {
        private String serverUrl;
        private String prefetchPath;

        private String requestBody;
        private double lat;
        private double lng;

        public PanoramaLookupTask(double lng, double lat, int[] willFetchLayers) {
            this.serverUrl = AppConfig.panoramaServer;
            this.prefetchPath = "GetPanoDataInLayers?prefetch=true&fillxml=false";
            this.lat = lat;
            this.lng = lng;
            try {
                final JSONArray layers = new JSONArray();
                for (int i = 0; i < willFetchLayers.length; i++)
                    layers.put(willFetchLayers[i]);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("lng", lng);
                jsonObject.put("lat", lat);
                jsonObject.put("layers", layers);
                this.requestBody = jsonObject.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected PanoramaServerResult doInBackground(Void... voids) {
            PanoramaServerResult result = null;
            try {
                // The whole URL, including the configured server part, is lowercased before use.
                String url = (serverUrl + prefetchPath).toLowerCase();
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                OkHttpClient client = new OkHttpClient();

                RequestBody body = RequestBody.create(JSON, requestBody);
                Request request = new Request.Builder().url(url)
                        .post(body)
                        .build();

                // Any failure, whether network, empty body or parsing, is caught, so the result
                // stays null and onPostExecute shows nothing.
                String responseBody = client.newCall(request).execute().body().string();
                result = PanoramaServerResult.parse(responseBody);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(PanoramaServerResult result) {
            super.onPostExecute(result);
            if (result != null) {
                // Both points are converted back into the map projection so that the distance is
                // measured in projection units, not degrees.
                MapPos currentPos = MapView.projection.fromWgs84(new MapPos(lng, lat));
                MapPos panoPos = MapView.projection.fromWgs84(new MapPos(result.feature.centerX, result.feature.centerY));
                double distance = currentPos.distanceFromPoint(panoPos);

                if (distance <= 15) {
                    // The image URL comes from the provider base and the feature's cd, with the x,
                    // y and z parameters all fixed at 0.
                    final String panoramaUrl = String.format("%sPanoSphereProvider.ashx?cd=%s&x=%d&y=%d&z=%d", result.panoProvider, result.feature.cd, 0, 0, 0);
                    // The panorama row is shown only if the sheet is still active. The image loads
                    // immediately only when the sheet is expanded; otherwise the URL is left in
                    // the tag for onPeekState.
                    if (isMainSheetActive() && StringUtils.hasText(panoramaUrl)) {
                        panoramaView.setVisibility(View.VISIBLE);
                        bottomDivider.setVisibility(View.VISIBLE);
                        panoramaImage.setTag(panoramaUrl);
                        if (isMainSheetActive() && ((MainActivity) getActivity()).getBottomSheet().getState() == BottomSheetLayout.SheetState.EXPANDED) {
                            ImageCache.getSmallCache(getActivity()).load(panoramaUrl)
                                    .into(panoramaImage);
                            panoramaImage.setTag(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the nearest road for the tapped position in the background and applies it through
     * onProgressUpdate. The found flag blocks any later update once a RoadEntity arrives;
     * doInBackground itself publishes only a PointCache, and a null result matches neither branch.
     */
    private class PoiLoaderTask extends AsyncTask<MapPos, Object, Object> {
        boolean found = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showLoading();
        }

        @Override
        protected Object doInBackground(MapPos... positions) {
            PointCache point = RoadNameHelper.findNearestRoad(getActivity(), positions[0]);
            publishProgress(point);
            return null;
        }

        @Override
        protected synchronized void onProgressUpdate(Object... values) {
            if (found) return;
            Object object = values[0];
            if (object instanceof PointCache)
                applyPoi((PointCache) object);
            else if (object instanceof RoadEntity)
                found = true;
        }

        /**
         * A blank title is replaced by the same placeholder header. The title is saved in extras
         * for sharing, and loadIcon supplies the icon, falling back to ic_marker on IOException.
         * It does nothing if the sheet is no longer active.
         */
        private void applyPoi(final PointCache point) {
            if (isMainSheetActive()) {
                try {
                    hideLoading();

                    if (found) return;

                    if (point.getTitle() == null || point.getTitle().trim().length() == 0)
                        point.setTitle("نقطه انتخاب شده");
                    setHeader1Text(point.getTitle());
                    extras.put("title", point.getTitle());

                    try {
                        setIcon(loadIcon(point.getIcon()), null, 1f);
                    } catch (IOException e) {
                        setIcon(getResources().getDrawable(R.drawable.ic_marker), null, 1f);
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        }

        /**
         * Runs whether or not a road was found, always hiding the loading indicator and returning
         * the sheet to its peek height.
         */
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);

            hideLoading();


            expandToPeek();
        }
    }
}
