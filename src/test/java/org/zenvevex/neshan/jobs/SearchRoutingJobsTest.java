package org.zenvevex.neshan.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.AppConfig;
import org.zenvevex.neshan.Start;
import org.zenvevex.neshan.activities.InstantSearchActivity;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.activities.NavigatorActivity;
import org.zenvevex.neshan.activities.PluginManagerActivity;
import org.zenvevex.neshan.activities.RoutingActivity;
import org.zenvevex.neshan.activities.RoutingResultActivity;
import org.zenvevex.neshan.fragments.BottomSheetFragment.PointDetailFragment2;
import org.zenvevex.neshan.fragments.search.SearchByDistanceRecyclerFragment;
import org.zenvevex.neshan.fragments.search.SearchByPublicVehicleRecyclerFragment;
import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.helpers.ActivityNavigator;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.services.DownloadService;
import org.zenvevex.neshan.speech.TextToSpeechService;
import org.zenvevex.neshan.tools.plugins.PluginManager;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.layers.VectorLayer;
import org.zenvevex7.vectorelements.Line;
import org.zenvevex7.wrappedcommons.VectorElementVector;

/**
 * Search, nearby, routing and navigation jobs, run from the main screen as a user runs them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.Device.class)
public class SearchRoutingJobsTest {

    private MainActivity main;

    /**
     * The time of the last GPS fix given.
     */
    private long fixTime;

    @Before
    public void startApp() throws Exception {
        main = Start.startMain();
    }

    /**
     * The search box opens the search screen; part of a word with ی finds the hospitals,
     * and the tapped row comes back to the main screen as the place's details.
     */
    @Test
    public void searchFindsPlaceAndShowsItsDetails() throws Exception {
        main.findViewById(R.id.tvSearch).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(InstantSearchActivity.class.getName(), request.intent.getComponent().getClassName());
        Activity search = Robolectric.buildActivity(InstantSearchActivity.class, request.intent).setup().get();

        ((EditText) search.findViewById(R.id.etSearchWord)).setText("بیمار");
        LinearLayout rows = (LinearLayout) search.findViewById(R.id.llSearch);
        Start.waitFor(() -> rows.getChildCount() >= 3);
        assertEquals(3, rows.getChildCount());
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.tv)).getText().toString().startsWith("بیمارستان"));

        rows.getChildAt(0).performClick();
        assertTrue(search.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        Start.idle(1000);
        assertTrue(main.getBottomSheet().getInnerFragment() instanceof PointDetailFragment2);
        assertEquals(shadowOf(search).getResultIntent().getIntExtra("pid", 0),
                main.getBottomSheet().getInnerFragment().getArguments().getInt("point_id"));
    }

    /**
     * Full results: "more" on the search screen hands the typed text back, and the main
     * screen lists every match by distance and by layer.
     */
    @Test
    public void searchMoreListsAllMatches() throws Exception {
        main.findViewById(R.id.tvSearch).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        Activity search = Robolectric.buildActivity(InstantSearchActivity.class, request.intent).setup().get();
        ((EditText) search.findViewById(R.id.etSearchWord)).setText("باغ");
        LinearLayout rows = (LinearLayout) search.findViewById(R.id.llSearch);
        Start.waitFor(() -> rows.getChildCount() > 0);
        search.findViewById(R.id.tvMore).performClick();
        shadowOf(main).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        Start.idle(100);
        RecyclerView byDistance = Start.searchPage(main, SearchByDistanceRecyclerFragment.class);
        Start.waitFor(() -> byDistance.getAdapter() != null);
        assertEquals(rows.getChildCount(), byDistance.getAdapter().getItemCount());
        assertEquals("باغ", ((TextView) main.findViewById(R.id.tvSearch)).getText().toString());
    }

    /**
     * Two places at one spot, such as two shops in one building, are both in the full results.
     */
    @Test
    public void searchMoreListsEveryPlaceAtOneSpot() throws Exception {
        String neighbour = "neighbour-" + System.nanoTime();
        for (String name : new String[]{"Bastani Shop", "Bastani Stand"})
            Start.api(neighbour, "addPoint", "layer_id", "8", "geo[long]", "52.5455", "geo[lat]", "29.6155",
                    "metadata[81]", name, "isTrap", "0", "isOnline", "1", "client_datetime", "2024-01-01 10:00:00");
        Start.sync();
        Start.waitFor(() -> Start.intOf("SELECT count(*) FROM metadata WHERE value LIKE ?", "Bastani%") == 2);
        Start.locate(main, 52.5434, 29.6176);
        main.findViewById(R.id.tvSearch).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        Activity search = Robolectric.buildActivity(InstantSearchActivity.class, request.intent).setup().get();
        ((EditText) search.findViewById(R.id.etSearchWord)).setText("Bastani");
        LinearLayout rows = (LinearLayout) search.findViewById(R.id.llSearch);
        Start.waitFor(() -> rows.getChildCount() == 2);
        search.findViewById(R.id.tvMore).performClick();
        shadowOf(main).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        Start.idle(100);
        RecyclerView byDistance = Start.searchPage(main, SearchByDistanceRecyclerFragment.class);
        Start.waitFor(() -> byDistance.getAdapter() != null);
        assertEquals(2, byDistance.getAdapter().getItemCount());
    }

    /**
     * With a location fix, the nearby button lists the places around the user, nearest
     * first, and the bus lines of the stations there; a row's first tap shows its place on the
     * map and the next opens its details.
     */
    @Test
    public void nearbyListsPlacesAndBusLinesAroundTheUser() throws Exception {
        Start.locate(main, 52.5434, 29.6176);
        main.findViewById(R.id.nearImageView).performClick();
        Start.idle(100);
        RecyclerView byDistance = Start.searchPage(main, SearchByDistanceRecyclerFragment.class);
        RecyclerView buses = Start.searchPage(main, SearchByPublicVehicleRecyclerFragment.class);
        Start.waitFor(() -> byDistance.getAdapter() != null && buses.getAdapter() != null);
        assertEquals("ارگ کریمخان", firstRow(byDistance));
        assertTrue(firstRow(buses).startsWith("خط 20"));

        // The first tap on a row shows its place on the map, the next opens its details.
        RecyclerView.ViewHolder row = byDistance.getAdapter().createViewHolder(byDistance, 0);
        byDistance.getAdapter().bindViewHolder(row, 0);
        row.itemView.performClick();
        Start.idle(500);
        assertEquals(MapView.projection.fromWgs84(new MapPos(52.5434, 29.6176)).getX(), main.getMapView().getFocusPos().getX(), 1);
        assertFalse(main.getBottomSheet().getInnerFragment() instanceof PointDetailFragment2);
        row.itemView.performClick();
        Start.idle(500);
        Fragment sheet = main.getBottomSheet().getInnerFragment();
        assertTrue(sheet instanceof PointDetailFragment2);
        assertEquals(3, sheet.getArguments().getInt("point_id"));
    }

    /**
     * By shaking: with shake for nearby on in the settings, a shake of the phone lists the
     * places around the user, as the nearby button does; with it off, a shake does nothing.
     */
    @Test
    public void shakeListsNearbyOnlyWhenSetSo() throws Exception {
        Start.locate(main, 52.5434, 29.6176);
        shake();
        Start.idle(100);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("search"));

        Start.switchSetting(main, R.id.nearShakeSwitch);
        // Shakes within a second are one burst, which lists once.
        Thread.sleep(1100);
        shake();
        Start.idle(100);
        RecyclerView byDistance = Start.searchPage(main, SearchByDistanceRecyclerFragment.class);
        Start.waitFor(() -> byDistance.getAdapter() != null);
        assertEquals("ارگ کریمخان", firstRow(byDistance));
    }

    /**
     * The routing screen, opened from a place's directions with the user at the Hafezieh,
     * asks the server for the route from the user to the place and draws it with its steps in
     * the sheet; on foot, the walking route.
     */
    @Test
    public void routingScreenDrawsTheRouteBetweenItsEnds() throws Exception {
        Start.goOnline(main);
        Start.locate(main, 52.5583, 29.6256);
        int asked = Start.requests("/NativeV4/getBusRoute").size();
        Activity routing = Robolectric.buildActivity(RoutingActivity.class, Start.directionsTo(main, "ارگ", "ارگ کریمخان")).setup().get();
        Start.waitFor(() -> Start.requests("/NativeV4/getBusRoute").size() > asked);
        Start.idle(1000);
        Map<String, String> sent = Start.requests("/NativeV4/getBusRoute").get(asked);
        assertEquals(52.5583, Double.parseDouble(sent.get("p1[lng]")), 1e-6);
        assertEquals(29.6176, Double.parseDouble(sent.get("p2[lat]")), 1e-6);
        assertTrue(((ViewGroup) routing.findViewById(R.id.llRoutingResult)).getChildCount() > 0);
        assertTrue(countLines((MapView) routing.findViewById(R.id.map)) > 0);

        // On foot, the walking route that comes back is drawn in its turn.
        routing.findViewById(R.id.ibSelectRoutingType).performClick();
        ((View) Start.findText(routing.findViewById(R.id.llRoutingType), main.getString(R.string.walk)).getParent()).performClick();
        Start.waitFor(() -> !Start.server().getReceived("/NativeV4/getWalkRoute").isEmpty());
        Start.idle(1000);
        assertTrue(countLines((MapView) routing.findViewById(R.id.map)) > 0);
    }

    /**
     * Without a connection (no ping answered yet): the routing screen, opened from a place's
     * directions, says so and closes.
     */
    @Test
    public void routingScreenClosesWhenOffline() throws Exception {
        assertFalse(AppHelper.isOnline(main));
        Activity routing = Robolectric.buildActivity(RoutingActivity.class, Start.directionsTo(main, "ارگ", "ارگ کریمخان")).create().get();
        assertTrue(routing.isFinishing());
        assertEquals(main.getString(R.string.no_ping), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The vehicle button starts a route picked on the map; with bus chosen, two taps set its
     * ends, the server's routes are drawn on the map and the route list opens with them.
     */
    @Test
    public void quickRouteDrawsRoutesAndListsThem() throws Exception {
        main.findViewById(R.id.fabVehicleType).performClick();
        Start.idle(500);
        View popup = shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        Start.findText(popup, main.getString(R.string.bus)).performClick();
        MapPos a = MapView.projection.fromWgs84(new MapPos(52.5583, 29.6256));
        MapPos b = MapView.projection.fromWgs84(new MapPos(52.5434, 29.6176));
        main.getMapView().performTap(a);
        main.getMapView().performTap(b);

        Start.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent list = shadowOf(main).getNextStartedActivity();
        List<Map<String, String>> requests = Start.server().getReceived("/NativeV4/getBusRoute");
        Map<String, String> sent = requests.get(requests.size() - 1);
        assertEquals(52.5583, Double.parseDouble(sent.get("p1[lng]")), 1e-6);
        assertEquals(29.6176, Double.parseDouble(sent.get("p2[lat]")), 1e-6);
        assertTrue(countLines(main.getMapView()) > 0);
        assertEquals(RoutingResultActivity.class.getName(), list.getComponent().getClassName());
        Activity routes = Robolectric.buildActivity(RoutingResultActivity.class, list).setup().get();
        assertTrue(((TabLayout) routes.findViewById(R.id.tabRouting)).getTabCount() > 0);
    }

    /**
     * The back key ends a route picked on the map and clears its ends and drawn routes; a
     * new pair of ends can then be picked.
     */
    @Test
    public void backKeyEndsQuickRouteForANewOne() throws Exception {
        double[][] pairs = {{52.5583, 29.6256, 52.5434, 29.6176}, {52.5195, 29.6196, 52.5385, 29.6175}};
        for (double[] ends : pairs) {
            main.findViewById(R.id.fabVehicleType).performClick();
            Start.idle(500);
            Start.findText(shadowOf(main.getApplication()).getLatestPopupWindow().getContentView(), main.getString(R.string.bus)).performClick();
            main.getMapView().performTap(MapView.projection.fromWgs84(new MapPos(ends[0], ends[1])));
            main.getMapView().performTap(MapView.projection.fromWgs84(new MapPos(ends[2], ends[3])));
            Start.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
            assertEquals(RoutingResultActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertTrue(countLines(main.getMapView()) > 0);

            main.onBackPressed();
            assertEquals(0, countLines(main.getMapView()));
            assertFalse(main.isFinishing());
        }
        Map<String, String> second = Start.server().getReceived("/NativeV4/getBusRoute").get(1);
        assertEquals(52.5195, Double.parseDouble(second.get("p1[lng]")), 1e-6);
        assertEquals(29.6175, Double.parseDouble(second.get("p2[lat]")), 1e-6);
    }

    /**
     * The offline bus routing plugin, downloaded from the plugin list, is unpacked
     * into the app's plugins folder and turns on; bus routes picked on the map are then found
     * on the device, each bus line in one colour wherever it is ridden.
     */
    @Test
    public void busRoutingPluginFindsRoutesOnTheDevice() throws Exception {
        Start.goOnline(main);
        main.findViewById(R.id.tvPlugin).performClick();
        Activity plugins = Robolectric.buildActivity(PluginManagerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = (ListView) plugins.findViewById(R.id.listView);
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnDownload).performClick();
        Intent download = shadowOf(plugins).getNextStartedService();
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        Start.waitFor(() -> PluginManager.isPluginActive(main, 0));
        Start.idle(500);
        assertTrue(new File(main.getApplicationInfo().dataDir, "plugins/routing.mv.db").isFile());
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.btnRemove).getVisibility());
        plugins.finish();

        int online = Start.server().getReceived("/NativeV4/getBusRoute").size();
        main.findViewById(R.id.fabVehicleType).performClick();
        Start.idle(500);
        Start.findText(shadowOf(main.getApplication()).getLatestPopupWindow().getContentView(), main.getString(R.string.bus)).performClick();
        main.getMapView().performTap(MapView.projection.fromWgs84(new MapPos(52.5195, 29.6196)));
        main.getMapView().performTap(MapView.projection.fromWgs84(new MapPos(52.5583, 29.6256)));
        Start.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent routes = shadowOf(main).getNextStartedActivity();
        assertEquals(RoutingResultActivity.class.getName(), routes.getComponent().getClassName());
        assertEquals(online, Start.server().getReceived("/NativeV4/getBusRoute").size());
        // From Namazi to Hafezieh, line 70 is ridden in two of the routes.
        JSONArray found = new JSONObject(Start.prefs("NESHAN").getString("LAST_ROUTES_JSON", null))
                .getJSONObject("res").getJSONArray("data");
        Map<String, String> colours = new HashMap<>();
        int rides = 0;
        for (int i = 0; i < found.length(); i++)
            for (int j = 0; j < found.getJSONArray(i).length() - 1; j++) {
                JSONObject ride = found.getJSONArray(i).getJSONObject(j);
                if (!"bus".equals(ride.getJSONObject("section").getString("type")))
                    continue;
                String colour = ride.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONObject("metadata").getString("strokeColor");
                assertEquals(ride.getString("line_name"), colours.getOrDefault(ride.getString("line_name"), colour), colour);
                colours.put(ride.getString("line_name"), colour);
                rides++;
            }
        assertTrue(rides > colours.size());
    }

    /**
     * Navigating a car route starts turn-by-turn guidance on it; a fix far off the route
     * asks the server for a new route with the heading driven, and hands the new route back.
     */
    @Test
    public void navigationReroutesWithTheHeadingDriven() throws Exception {
        NavigatorActivity navigator = openNavigator();
        int requests = Start.server().getReceived("/NativeV4/getCarRoute").size();
        drive(52.5583, 29.6256);
        drive(52.5583, 29.6226);
        Start.waitFor(() -> Start.server().getReceived("/NativeV4/getCarRoute").size() > requests);
        Start.idle(500);
        Map<String, String> reroute = Start.server().getReceived("/NativeV4/getCarRoute").get(requests);
        assertEquals(180, Double.parseDouble(reroute.get("bearing")), 1);
        assertEquals(29.6226, Double.parseDouble(reroute.get("p1[lat]")), 1e-6);
        assertTrue(shadowOf(navigator).getResultIntent().hasExtra("re-route"));
    }

    /**
     * Navigation opened with no route asks for one from its start and follows the drive; the
     * time left on a trip of over an hour counts its hours, in minutes.
     */
    @Test
    public void navigationWithoutARouteFollowsTheDriveAndCountsTheHoursLeft() throws Exception {
        int requests = Start.server().getReceived("/NativeV4/getCarRoute").size();
        NavigatorActivity navigator = openNavigatorWithoutRoute(53.4, 29.6256);
        Start.waitFor(() -> Start.server().getReceived("/NativeV4/getCarRoute").size() > requests);
        Start.idle(500);

        TextView driven = navigator.findViewById(R.id.tvPastDistance);
        String atStart = driven.getText().toString();
        drive(52.5583, 29.6256);
        drive(52.5633, 29.6256);
        drive(52.5683, 29.6256);
        Start.waitFor(() -> !driven.getText().toString().equals(atStart));
        String minutesLeft = ((TextView) navigator.findViewById(R.id.tvSecondaryTime)).getText().toString();
        assertTrue(minutesLeft, Integer.parseInt(minutesLeft) > 60);
    }

    /**
     * Navigation opened with no route, whose route request fails, takes a moving fix without
     * crashing.
     */
    @Test
    public void navigationWithoutARouteTakesAFixBeforeAnyRoute() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler crashReporter = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        String api = AppConfig.apiBaseUrl;
        AppConfig.apiBaseUrl = "http://localhost:1/";
        try {
            openNavigatorWithoutRoute(52.5434, 29.6176);
            Start.idle(500);
            drive(52.5583, 29.6256);
            drive(52.5573, 29.6256);
        } finally {
            AppConfig.apiBaseUrl = api;
            Thread.setDefaultUncaughtExceptionHandler(crashReporter);
        }
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    /**
     * The navigation screen has the spoken prompts of its route fetched from the speech
     * server into the speech cache, and the first one read aloud.
     */
    @Test
    public void voicePromptsAreFetchedCachedAndRead() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        NavigatorActivity navigator = openNavigator();
        // The system runs the speech service with each start the navigation gives it.
        ServiceController<TextToSpeechService> speech = null;
        List<String> texts = new ArrayList<>();
        for (Intent started; (started = shadowOf(navigator).getNextStartedService()) != null; )
            if (TextToSpeechService.class.getName().equals(started.getComponent().getClassName())) {
                texts.add(started.getStringExtra("org.zenvevex.mocklocation.extra.TEXT"));
                speech = speech == null ? Robolectric.buildService(TextToSpeechService.class, started).create() : speech.withIntent(started);
                speech.startCommand(0, texts.size());
            }
        Start.waitFor(() -> Start.server().getReceived("/tts/tts").size() >= new HashSet<>(texts).size());
        Start.idle(500);

        assertTrue(texts.size() > 1);
        for (String text : texts)
            assertTrue(text, new File(navigator.getCacheDir(), "speech/" + StringUtils.md5(text)).length() > 0);
        List<String> asked = new ArrayList<>();
        for (Map<String, String> request : Start.server().getReceived("/tts/tts"))
            asked.add(request.get("string"));
        assertTrue(asked.containsAll(texts));
        assertTrue(Start.prefs("TTS").getLong("lastPlay", 0) > 0);
    }

    /**
     * With the user at the Hafezieh, opens the routing screen from a place's directions, picks
     * car and starts navigation on the route found; returns the navigation screen.
     */
    private NavigatorActivity openNavigator() throws Exception {
        Start.goOnline(main);
        Start.locate(main, 52.5583, 29.6256);
        Activity routing = Robolectric.buildActivity(RoutingActivity.class, Start.directionsTo(main, "ارگ", "ارگ کریمخان")).setup().get();
        Start.idle(500);
        routing.findViewById(R.id.ibSelectRoutingType).performClick();
        ((View) Start.findText(routing.findViewById(R.id.llRoutingType), main.getString(R.string.car)).getParent()).performClick();
        Start.waitFor(() -> !Start.server().getReceived("/NativeV4/getCarRoute").isEmpty());
        Start.idle(500);
        Settings.Secure.putInt(main.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        routing.findViewById(R.id.ibNavigate).performClick();
        Intent navigation = shadowOf(routing).getNextStartedActivity();
        assertEquals(NavigatorActivity.class.getName(), navigation.getComponent().getClassName());
        return Robolectric.buildActivity(NavigatorActivity.class, navigation).setup().get();
    }

    /**
     * With the user at the Hafezieh, opens navigation from there to the place, with no route,
     * as the routing screen's navigate does with a route; returns the navigation screen.
     */
    private NavigatorActivity openNavigatorWithoutRoute(double longitude, double latitude) {
        Start.locate(main, 52.5583, 29.6256);
        Settings.Secure.putInt(main.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        ActivityNavigator.openNavigator(main, MapView.projection.fromWgs84(new MapPos(52.5583, 29.6256)), "",
                MapView.projection.fromWgs84(new MapPos(longitude, latitude)), "", null, 0);
        return Robolectric.buildActivity(NavigatorActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * The device gives a GPS fix at the place, moving at 10 m/s, a second after the last (or
     * now); the navigation takes up one fix every half second.
     */
    private void drive(double longitude, double latitude) {
        fixTime = Math.max(fixTime + 1000, System.currentTimeMillis());
        Location fix = Start.fix(longitude, latitude, fixTime);
        fix.setSpeed(10);
        shadowOf(Start.locations()).simulateLocation(fix);
        Start.idle(1000);
    }

    /**
     * The lines drawn on a map, such as a route.
     */
    private static int countLines(MapView map) {
        int lines = 0;
        for (int i = 0; i < map.getLayers().count(); i++)
            if (map.getLayers().get(i) instanceof VectorLayer) {
                VectorElementVector elements = ((VectorLayer) map.getLayers().get(i)).getDataSource().getAll();
                for (int j = 0; j < elements.size(); j++)
                    if (elements.get(j) instanceof Line)
                        lines++;
            }
        return lines;
    }

    /**
     * A shake of the phone, as its accelerometer reports it: four times gravity.
     */
    private void shake() {
        SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{4 * SensorManager.GRAVITY_EARTH, 0, 0}).build(), accelerometer);
    }

    /**
     * The title the first row of a result list shows.
     */
    private static String firstRow(RecyclerView list) {
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        return ((TextView) row.itemView.findViewById(R.id.titleTextView)).getText().toString();
    }

    /**
     * A place's full name as the list shows it, brackets and all, still finds that place.
     */
    @Test
    public void searchByFullNameWithBracketsFindsThePlace() throws Exception {
        main.findViewById(R.id.tvSearch).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        Activity search = Robolectric.buildActivity(InstantSearchActivity.class, request.intent).setup().get();
        ((EditText) search.findViewById(R.id.etSearchWord)).setText("آرامگاه حافظ (حافظیه)");
        LinearLayout rows = (LinearLayout) search.findViewById(R.id.llSearch);
        Start.waitFor(() -> rows.getChildCount() > 0);
        assertEquals("آرامگاه حافظ (حافظیه)", ((TextView) rows.getChildAt(0).findViewById(R.id.tv)).getText().toString());
    }
}
