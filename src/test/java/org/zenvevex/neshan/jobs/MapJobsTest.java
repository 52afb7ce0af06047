package org.zenvevex.neshan.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.AppConfig;
import org.zenvevex.neshan.Start;
import org.zenvevex.neshan.activities.GalleryActivity;
import org.zenvevex.neshan.activities.LayersActivity;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.activities.RoutingActivity;
import org.zenvevex.neshan.activities.SplashScreenActivity;
import org.zenvevex.neshan.activities.drawers.TourActivity;
import org.zenvevex.neshan.fragments.BottomSheetFragment.PointDetailFragment2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.RoadDetailFragment2;
import org.zenvevex.neshan.helper.ShareUtils;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.stubserver.ServerStandIn;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.datasources.LocalVectorDataSource;
import org.zenvevex7.layers.Layer;
import org.zenvevex7.layers.VectorLayer;
import org.zenvevex7.vectorelements.Line;
import org.zenvevex7.vectorelements.Polygon;
import org.zenvevex7.vectorelements.Marker;
import org.zenvevex7.vectorelements.VectorElement;

/**
 * The map jobs, each run as a user runs it from the app's start: the start itself and the tour,
 * browsing the map, the right drawer's base maps and layers, the other offline layers, the
 * overlay layers and their markers, opening shared links, and the retry of failed icon
 * downloads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.Device.class)
public class MapJobsTest {

    /**
     * The Hafezieh (POINTS 1, layer "historic"), a hospital (POINTS 13) and a car park (POINTS
     * 38, layer "parking", an online layer).
     */
    private static final MapPos HAFEZIEH = MapView.projection.fromWgs84(new MapPos(52.5583, 29.6256));
    private static final MapPos HOSPITAL = MapView.projection.fromWgs84(new MapPos(52.519, 29.621));
    private static final MapPos CAR_PARK = MapView.projection.fromWgs84(new MapPos(52.5455, 29.6185));

    @Test
    public void startUpExtractsTheDatabaseAndAReturningUserGoesStraightToTheMap() throws Exception {
        assertTrue(Start.startApp() instanceof MainActivity);
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(new File(app.getApplicationInfo().dataDir, "databases/shiraz.mv.db").exists());
        assertEquals(308, Start.prefs("DATABASE").getInt("h2dbVersion", 0));

        // The next start skips the check and hands its own intent on to the main screen.
        MainActivity main = relaunch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(Intent.ACTION_MAIN, main.getIntent().getAction());
    }

    @Test
    public void tourLeadsPageByPageToTheMap() throws Exception {
        Start.server();
        Intent tourIntent = awaitNext(splash(new Intent(Intent.ACTION_MAIN)));
        assertEquals(TourActivity.class.getName(), tourIntent.getComponent().getClassName());
        TourActivity tour = Robolectric.buildActivity(TourActivity.class, tourIntent).setup().get();
        String[] pages = tour.getResources().getStringArray(R.array.tour_descriptions);
        for (int page = 0; page < pages.length; page++) {
            Start.idle(100);
            assertEquals(page, ((ViewPager) tour.findViewById(R.id.slider)).getCurrentItem());
            Fragment shown = tour.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.slider + ":" + page);
            assertEquals(pages[page], ((TextView) shown.getView().findViewById(R.id.tvDescription)).getText().toString());
            tour.findViewById(R.id.rightChevronImageView).performClick();
        }
        assertEquals(MainActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tour.isFinishing());
    }

    @Test
    public void mapZoomsTurnsWithTheCompassCentresOnMyLocationAndShowsTheOnlineState() throws Exception {
        // The device has a compass and lets the app locate it.
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = (MainActivity) Start.startApp();
        MapView map = main.getMapView();

        float zoom = map.getZoom();
        main.findViewById(R.id.zoomInImageView).performClick();
        assertEquals(zoom + 1.5f, map.getZoom(), 0.01f);

        main.findViewById(R.id.map_rotation).performClick();
        Start.idle(700);
        assertEquals(50, map.getTilt(), 0);
        for (float azimuth : new float[]{90, 92})
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setValues(new float[]{azimuth, 0, 0}).build());
        assertEquals(-91, map.getMapRotation(), 0);

        Start.locate(main, 52.53, 29.61);
        MapPos here = MapView.projection.fromWgs84(new MapPos(52.53, 29.61));
        assertEquals(here.getX(), map.getFocusPos().getX(), 1);
        assertEquals(here.getY(), map.getFocusPos().getY(), 1);
        assertTrue(map.getZoom() >= 16);

        // The badge shows until a ping reaches the server; it is checked every 5 s.
        View ping = main.findViewById(R.id.pingImageView);
        assertEquals(View.VISIBLE, ping.getVisibility());
        Start.goOnline(main);
        Start.waitFor(() -> ping.getVisibility() != View.VISIBLE);
        assertEquals(View.INVISIBLE, ping.getVisibility());
    }

    @Test
    public void rightDrawerPicksTheBaseMapAndAMainLayerAndTheNextStartKeepsThem() throws Exception {
        MainActivity main = (MainActivity) Start.startApp();
        Layer street = main.getMapView().getLayers().get(0);
        ViewGroup maps = main.findViewById(R.id.llMap);
        maps.getChildAt(1).findViewById(R.id.tvTitle).performClick();
        assertEquals("satellite", main.getCurrentMapItem().key);
        for (int i = 0; i < main.getMapView().getLayers().count(); i++)
            assertTrue(main.getMapView().getLayers().get(i) != street);

        drawerRow(main, "traffic_zone").performClick();
        assertEquals(1, count(main, null, Polygon.class));

        MainActivity next = relaunch(new Intent(Intent.ACTION_MAIN));
        assertEquals("satellite", next.getCurrentMapItem().key);
        assertEquals(1, count(next, null, Polygon.class));
    }

    @Test
    public void otherLayersScreenListsTheCountedLayersAndPutsOneOnTheMap() throws Exception {
        MainActivity main = (MainActivity) Start.startApp();
        ViewGroup rows = main.findViewById(R.id.llLayer);
        View otherLayers = rows.getChildAt(rows.getChildCount() - 1);
        int counted = Integer.parseInt(((TextView) otherLayers.findViewById(R.id.tvCount)).getText().toString().split(" ")[0]);
        otherLayers.performClick();
        LayersActivity screen = (LayersActivity) Start.launchNext(main);
        Start.idle(500);
        List<String> listed = new ArrayList<>();
        ViewGroup categories = screen.findViewById(R.id.llCategory);
        for (int i = 0; i < categories.getChildCount(); i += 2) {
            categories.getChildAt(i).findViewById(R.id.tvTitle).performClick();
            ViewGroup layers = categories.getChildAt(i).findViewById(R.id.llDetail);
            for (int j = 0; j < layers.getChildCount(); j++)
                listed.add(((TextView) layers.getChildAt(j).findViewById(R.id.tvTitle)).getText().toString());
        }
        assertTrue(counted > 0);
        assertTrue(listed.size() >= counted);
        assertTrue(listed.contains("بیمارستان"));

        Start.pickLayer(screen, "بیمارستان");
        int hospitals = Start.intOf("SELECT COUNT(*) FROM points WHERE layer_id = 1");
        Start.waitFor(() -> count(main, "", VectorElement.class) == hospitals);
        assertEquals(hospitals, count(main, "", VectorElement.class));

        main.getMapView().performTap(HOSPITAL);
        Start.idle(300);
        assertEquals(13, pointShown(main));
    }

    @Test
    public void overlayLayersDrawTheirDataAndTheirMarkersOpenThePlace() throws Exception {
        MainActivity main = (MainActivity) Start.startApp();
        // Online layers are offered once a ping has reached the server.
        Start.goOnline(main);
        ServerStandIn server = Start.server();
        int asked = server.getReceived("/NativeV4/getColors").size();
        int onlineAsked = server.getReceived("/NativeV4/getOnlineLayer").size();
        for (String table : new String[]{"__traffic", "__metro", "__pligrim", "parking"})
            drawerRow(main, table).performClick();
        // Traffic comes as road lines in layers of their own, coloured by the server's answer.
        int roads = Start.intOf("SELECT COUNT(*) FROM traffic");
        int carParks = Start.intOf("SELECT COUNT(*) FROM points WHERE layer_id = 10010");
        Start.waitFor(() -> count(main, "LocalVectorDataSource", Line.class) == roads && count(main, "OnlineLayer", VectorElement.class) == carParks
                && count(main, "MetroLayer", Line.class) > 0 && count(main, "SpatialDbLayer", Line.class) > 0
                && server.getReceived("/NativeV4/getOnlineLayer").size() > onlineAsked);
        assertEquals(roads, count(main, "LocalVectorDataSource", Line.class));
        assertTrue(server.getReceived("/NativeV4/getColors").size() > asked);
        assertEquals(carParks, count(main, "OnlineLayer", VectorElement.class));
        assertTrue(count(main, "MetroLayer", Line.class) > 0);
        assertTrue(count(main, "SpatialDbLayer", Line.class) > 0);
        List<Map<String, String>> online = server.getReceived("/NativeV4/getOnlineLayer");
        assertEquals("10010", online.get(online.size() - 1).get("id"));
        // Each car park's marker takes the colour the server gives it on the layer icon's black:
        // orange, for a place no one has voted on.
        for (VectorElement park : elements(main, "OnlineLayer")) {
            android.graphics.Bitmap icon = ((Marker) park).getStyle().getBitmap().getAndroidBitmap();
            assertEquals(Color.parseColor("#ff9800"), icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        }

        main.getMapView().setZoom(16, 0);
        main.getMapView().performTap(CAR_PARK);
        Start.idle(300);
        assertEquals(38, pointShown(main));
    }

    @Test
    public void cameraAndEventMarkersOpenTheirDetails() throws Exception {
        MainActivity main = (MainActivity) Start.startApp();
        // Another user adds a place with a photo, which the server lists as a camera, and
        // reports an accident (event layer 30008) nearby.
        int serverId = Start.api("another-device", "addPoint", "layer_id", "5", "geo[long]", "52.5400", "geo[lat]", "29.6150",
                "metadata[51]", "Bank camera").getJSONObject("data").getInt("serverId");
        ApiFactory.getShirazService().setPointImages(serverId, 15, "another-device", Base64.getEncoder().encodeToString(new byte[]{1, 2, 3})).execute();
        Start.api("another-device", "addEvent", "layer_id", "30008", "geo[long]", "52.5420", "geo[lat]", "29.6160",
                "metadata[1]", "Crash on the square");

        Start.goOnline(main);
        drawerRow(main, "__camera").performClick();
        drawerRow(main, "__event").performClick();
        // Events are fetched 5 s after the layer is shown.
        Start.waitFor(() -> count(main, null, org.zenvevex7.vectorelements.Point.class) > 0);

        main.getMapView().setZoom(15, 0);
        main.getMapView().performTap(MapView.projection.fromWgs84(new MapPos(52.5400, 29.6150)));
        Start.idle(300);
        assertEquals("__camera", spotShown(main).getString("type"));
        assertEquals("Bank camera", spotShown(main).getString("title"));
        // The camera's picture opens in the gallery, which loads the photo the place was given.
        Intent picture = shadowOf(main).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), picture.getComponent().getClassName());
        String url = AppConfig.mediaUrl + "poi/Image/" + picture.getIntegerArrayListExtra("lists").get(0) + "/getImage";
        assertArrayEquals(new byte[]{1, 2, 3}, new URL(url).openStream().readAllBytes());
        main.getMapView().performTap(MapView.projection.fromWgs84(new MapPos(52.5420, 29.6160)));
        Start.idle(300);
        assertEquals("__event", spotShown(main).getString("type"));
        View sheet = main.getBottomSheet().getInnerFragment().getView();
        assertEquals("Crash on the square", ((TextView) sheet.findViewById(R.id.tvH2)).getText().toString());
        assertEquals(R.drawable.event_alert, shadowOf(((ImageView) sheet.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sharedLinkOpensThePlaceItPointsTo() throws Exception {
        Start.startApp();
        String link = ShareUtils.buildLocationCode(RuntimeEnvironment.getApplication(), HAFEZIEH, false);
        MainActivity main = relaunch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        Start.idle(2000);
        assertEquals(1, pointShown(main));
    }

    @Test
    public void geoUriOpensTheSpot() throws Exception {
        Start.startApp();
        MainActivity main = relaunch(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=29.6100,52.5300")));
        Start.idle(2000);
        MapPos spot = MapView.projection.fromWgs84(new MapPos(52.53, 29.61));
        assertEquals(spot.getX(), spotShown(main).getDouble("x"), 1);
        assertEquals(spot.getY(), spotShown(main).getDouble("y"), 1);

        // A directions link opens the routing screen from its saddr to its daddr.
        main = relaunch(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?daddr=29.6176,52.5434&saddr=29.6256,52.5583")));
        Start.idle(2000);
        Intent routing = shadowOf(main).getNextStartedActivity();
        assertEquals(RoutingActivity.class.getName(), routing.getComponent().getClassName());
        assertEquals(HAFEZIEH.getX(), routing.getDoubleExtra("FROM_X", 0), 1);
        assertEquals(MapView.projection.fromWgs84(new MapPos(52.5434, 29.6176)).getY(), routing.getDoubleExtra("TO_Y", 0), 1);
    }

    @Test
    public void iconDownloadsThatFailedAreRetriedAtTheNextStart() throws Exception {
        // ICONCACHE is written only by the layer packs (AL, EL) of a sync, when the layer's icon
        // fails to download; no app call can make the server stand-in hold a layer change, so
        // the test gives the app what a failed download of the hospital layer's icon leaves.
        Context app = RuntimeEnvironment.getApplication();
        String url = Start.server().getBaseUrl() + "media/badge/1.png";
        Start.prefs("ICONCACHE").edit().putString("hospital", url).apply();
        Start.startApp();
        Start.waitFor(() -> Start.prefs("ICONCACHE").getAll().isEmpty());
        // The layer's icon, as the app reads it to show the layer, is now the picture at the URL.
        Bitmap served;
        try (InputStream in = new URL(url).openStream()) {
            served = BitmapFactory.decodeStream(in);
        }
        Bitmap icon = BitmapFactory.decodeFile(new File(app.getCacheDir(), "icons/hospital.png").getPath());
        assertEquals(served.getWidth(), icon.getWidth());
        assertEquals(served.getHeight(), icon.getHeight());
    }

    /**
     * Starts the app again as a returning user, with the given intent, and follows it to the
     * main screen.
     */
    private static MainActivity relaunch(Intent intent) throws InterruptedException {
        Intent next = awaitNext(splash(intent));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private static SplashScreenActivity splash(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        return Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
    }

    private static Intent awaitNext(Activity screen) throws InterruptedException {
        Intent next = null;
        for (int i = 0; next == null && i < 100; i++) {
            Start.idle(100);
            next = shadowOf(screen).getNextStartedActivity();
        }
        return next;
    }

    /**
     * The right drawer's row of the layer with this table.
     */
    private static View drawerRow(MainActivity main, String table) {
        ViewGroup rows = main.findViewById(R.id.llLayer);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View title = rows.getChildAt(i).findViewById(R.id.tvTitle);
            if (table.equals(title.getTag()))
                return title;
        }
        throw new AssertionError("no row for " + table);
    }

    /**
     * The elements of the given kind on the shown vector layers of the map whose data source
     * has the given simple class name ("" for the app's anonymous ones; null for any).
     */
    private static int count(MainActivity main, String sourceClass, Class<? extends VectorElement> kind) {
        int count = 0;
        for (VectorElement element : elements(main, sourceClass))
            if (kind.isInstance(element))
                count++;
        return count;
    }

    /**
     * The elements of the visible layers whose data source is of the named class (any, for null).
     */
    private static List<VectorElement> elements(MainActivity main, String sourceClass) {
        List<VectorElement> elements = new ArrayList<>();
        for (int i = 0; i < main.getMapView().getLayers().count(); i++) {
            Layer layer = main.getMapView().getLayers().get(i);
            if (!(layer instanceof VectorLayer) || !layer.isVisible())
                continue;
            LocalVectorDataSource source = ((VectorLayer) layer).getDataSource();
            if (sourceClass != null && !source.getClass().getSimpleName().equals(sourceClass))
                continue;
            for (int j = 0; j < source.getAll().size(); j++)
                elements.add(source.getAll().get(j));
        }
        return elements;
    }

    /**
     * The point whose details the sheet shows.
     */
    private static int pointShown(MainActivity main) {
        Fragment sheet = main.getBottomSheet().getInnerFragment();
        assertTrue(String.valueOf(sheet), sheet instanceof PointDetailFragment2);
        return sheet.getArguments().getInt("point_id");
    }

    /**
     * The arguments of the spot the sheet shows.
     */
    private static android.os.Bundle spotShown(MainActivity main) {
        Fragment sheet = main.getBottomSheet().getInnerFragment();
        assertTrue(String.valueOf(sheet), sheet instanceof RoadDetailFragment2);
        return sheet.getArguments();
    }

    @Test
    public void eventLayerTurnedOffFetchesNoMoreEvents() throws Exception {
        MainActivity main = (MainActivity) Start.startApp();
        Start.goOnline(main);
        // The user shows the event layer and hides it again before its first fetch, 5 s on.
        drawerRow(main, "__event").performClick();
        drawerRow(main, "__event").performClick();
        int asked = Start.server().getReceived("/points/api/Events/getEvents").size();
        Thread.sleep(6000);
        assertEquals(asked, Start.server().getReceived("/points/api/Events/getEvents").size());
    }

}
