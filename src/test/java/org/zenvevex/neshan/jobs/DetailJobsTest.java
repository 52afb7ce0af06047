package org.zenvevex.neshan.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.Start;
import org.zenvevex.neshan.activities.GalleryActivity;
import org.zenvevex.neshan.activities.LayersActivity;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.activities.PanoramaActivity;
import org.zenvevex.neshan.activities.RoutingActivity;
import org.zenvevex.neshan.fragments.BottomSheetFragment.BusLineDetailFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.BusStationDetailFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.PointDetailFragment2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.RoadDetailFragment2;
import org.zenvevex.neshan.fragments.search.SearchByPublicVehicleRecyclerFragment;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.core.MapPos;

/**
 * The detail jobs, each run from the main screen as a user runs it: the sheet of a long-pressed
 * spot, a place's sheet with its photos, vote, favourite and error report, and the bus
 * sheets; queued reports are sent by the app's job service and checked at the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.Device.class)
public class DetailJobsTest {

    /**
     * A spot on Karimkhan Zand boulevard (ROADS 5001), about 45 m from its line, and the
     * Hafezieh (POINTS 1, server id 100001, layer "historic").
     */
    private static final MapPos ZAND = MapView.projection.fromWgs84(new MapPos(52.5385, 29.6175));
    private static final MapPos HAFEZIEH = MapView.projection.fromWgs84(new MapPos(52.5583, 29.6256));

    private MainActivity main;

    @Before
    public void startApp() throws Exception {
        main = Start.startMain();
    }

    @After
    public void settle() throws Exception {
        Start.awaitQuietServer();
    }

    /**
     * The panorama screen opened at a spot asks for the panoramas there and, with none found,
     * stops its progress and hands the spot back.
     */
    @Test
    public void panoramaAsksForTheSpotAndHandsItBack() throws Exception {
        Intent spot = new Intent(main, PanoramaActivity.class).putExtra("lng", 52.5583).putExtra("lat", 29.6256);
        Activity panorama = Robolectric.buildActivity(PanoramaActivity.class, spot).setup().get();
        Start.waitFor(() -> panorama.findViewById(R.id.pbLoad).getVisibility() == View.GONE);
        assertEquals(Activity.RESULT_OK, shadowOf(panorama).getResultCode());
        assertEquals(29.6256, shadowOf(panorama).getResultIntent().getDoubleExtra("lat", 0), 1e-9);
    }

    @Test
    public void longPressShowsNearestRoadAndRoutesToIt() throws Exception {
        main.getMapView().performLongPress(ZAND);
        Fragment sheet = awaitSheet(RoadDetailFragment2.class);
        Start.waitFor(() -> "بلوار کریمخان زند".equals(text(sheet, R.id.tvH1)));

        sheet.getView().findViewById(R.id.ibAction).performClick();
        Start.idle(100);
        Intent routing = shadowOf(main).getNextStartedActivity();
        assertEquals(RoutingActivity.class.getName(), routing.getComponent().getClassName());
        assertEquals("بلوار کریمخان زند", routing.getStringExtra("TO"));
        assertEquals(ZAND.getX(), routing.getDoubleExtra("TO_X", 0), 1e-6);
        assertEquals(ZAND.getY(), routing.getDoubleExtra("TO_Y", 0), 1e-6);
    }

    @Test
    public void tappedPlaceShowsItsDetails() throws Exception {
        // The right drawer's last row opens the other layers, where the historic buildings are
        // switched on; a tap on the marker then opens the place.
        ViewGroup rows = main.findViewById(R.id.llLayer);
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        Start.pickLayer((LayersActivity) Start.launchNext(main), "بناهای تاریخی");
        main.getMapView().setZoom(16, 0);
        Start.waitFor(() -> {
            main.getMapView().performTap(HAFEZIEH);
            return main.getBottomSheet().getInnerFragment() instanceof PointDetailFragment2;
        });
        Fragment sheet = main.getBottomSheet().getInnerFragment();
        assertEquals(1, sheet.getArguments().getInt("point_id"));
        Start.waitFor(() -> "آرامگاه حافظ (حافظیه)".equals(text(sheet, R.id.tvH1)));
        assertEquals("بلوار گلستان، حافظیه", text(sheet, R.id.tvH2));
        assertTrue(sheetRows(sheet).contains("071-32288550"));
        assertTrue(sheetRows(sheet).contains("گزارش اشکال برای این مکان"));
    }

    /**
     * With routing from my location on (its default), a place's directions start at the user's
     * position once it is known; switched off in the settings, the start is left to be chosen.
     */
    @Test
    public void placeDirectionsStartAtTheUserWhenSetSo() throws Exception {
        Start.locate(main, 52.5434, 29.6176);
        Intent fromHere = Start.directionsTo(main, "حافظیه", "آرامگاه حافظ (حافظیه)");
        assertEquals(main.getString(R.string.your_location), fromHere.getStringExtra("FROM"));
        assertEquals(52.5434, MapView.projection.toWgs84(new MapPos(fromHere.getDoubleExtra("FROM_X", 0), fromHere.getDoubleExtra("FROM_Y", 0))).getX(), 1e-6);
        assertEquals(HAFEZIEH.getX(), fromHere.getDoubleExtra("TO_X", 0), 1e-3);

        Start.switchSetting(main, R.id.myLocationSwitch);
        Intent unset = Start.directionsTo(main, "حافظیه", "آرامگاه حافظ (حافظیه)");
        assertFalse(unset.hasExtra("FROM"));
        assertEquals(HAFEZIEH.getX(), unset.getDoubleExtra("TO_X", 0), 1e-3);
    }

    @Test
    public void placePhotosOpenTheGallery() throws Exception {
        // Another user's photo of the place, sent as the app sends photos.
        int photo = ApiFactory.getShirazService().setPointImages(100002, 15, "other", Base64.getEncoder().encodeToString(new byte[]{1, 2, 3})).execute().body();
        Fragment sheet = Start.findPlace(main, "سعدیه", "آرامگاه سعدی (سعدیه)");
        Start.waitFor(() -> sheet.getView().findViewById(R.id.ivImage) != null);
        final View gallery = (View) sheet.getView().findViewById(R.id.ivImage).getParent();
        Start.waitFor(() -> gallery.getVisibility() == View.VISIBLE);

        gallery.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getIntegerArrayListExtra("lists").contains(photo));
    }

    @Test
    public void votingOnAnUnconfirmedPlaceSendsTheVote() throws Exception {
        // A shipped place added by a player and not yet confirmed (POINTS 45).
        Fragment sheet = Start.findPlace(main, "کتاب زند", "فروشگاه کتاب زند");
        Start.waitFor(() -> "(مکان تایید نشده است)".equals(text(sheet, R.id.tvSH2)));
        Start.findText(sheet.getView(), "صحت این مکان نیازمند ارزیابی است").performClick();
        Start.idle(200);
        Start.findText(sheet.getView(), "تایید").performClick();
        Start.idle(200);
        Start.register("سارا");

        Start.sync();
        Map<String, String> vote = Start.awaitRequest("/ZurichMobileV7/validatePoint", "pointId", "100045");
        assertEquals("1", vote.get("isValid"));
    }

    @Test
    public void creatorRowOpensTheCreatorsProfile() throws Exception {
        // A shipped place added by a player (POINTS 45, PLAYERS 103).
        Fragment sheet = Start.findPlace(main, "کتاب زند", "فروشگاه کتاب زند");
        Start.waitFor(() -> Start.findText(sheet.getView(), "حسین کریمی") != null);
        ((View) Start.findText(sheet.getView(), "حسین کریمی").getParent()).performClick();
        Start.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Activity profile = Start.launchNext(main);
        assertEquals("حسین کریمی", ((TextView) profile.findViewById(R.id.nameTextView)).getText().toString());
    }

    @Test
    public void favouritePlaceShowsOnThePersonalLayer() throws Exception {
        Fragment sheet = Start.findPlace(main, "حافظیه", "آرامگاه حافظ (حافظیه)");
        Start.waitFor(() -> Start.findText(sheet.getView(), "مورد علاقه") != null);
        Start.findText(sheet.getView(), "مورد علاقه").performClick();
        Start.idle(200);
        String[] favourite = Start.prefs("FAVORITE").getString("1", "").split("/");
        assertEquals("historic", favourite[0]);
        assertEquals(HAFEZIEH.getX(), Double.parseDouble(favourite[1]), 1e-3);
        assertEquals(HAFEZIEH.getY(), Double.parseDouble(favourite[2]), 1e-3);
        // The back key closes the sheet.
        main.onBackPressed();
        Start.idle(200);

        // "My places" in the right drawer brings the favourites with it; tapping one opens it.
        Start.findText(Start.rightDrawer(main), "مکان‌های من").performClick();
        main.getMapView().setZoom(16, 0);
        Start.waitFor(() -> {
            main.getMapView().performTap(HAFEZIEH);
            return main.getBottomSheet().getInnerFragment() instanceof PointDetailFragment2;
        });
        assertEquals(1, main.getBottomSheet().getInnerFragment().getArguments().getInt("point_id"));
    }

    @Test
    public void reportingAPlaceErrorSendsTheReport() throws Exception {
        Fragment sheet = Start.findPlace(main, "حافظیه", "آرامگاه حافظ (حافظیه)");
        Start.waitFor(() -> Start.findText(sheet.getView(), "گزارش اشکال برای این مکان") != null);
        Start.findText(sheet.getView(), "گزارش اشکال برای این مکان").performClick();
        Activity report = Start.launchNext(main);
        assertEquals("آرامگاه حافظ (حافظیه) - بلوار گلستان، حافظیه", ((TextView) report.findViewById(R.id.tvSubtitle)).getText().toString());

        report.findViewById(R.id.tvDoesNotExist).performClick();
        ((EditText) report.findViewById(R.id.etDescription)).setText("دیگر اینجا نیست");
        report.findViewById(R.id.tvNext).performClick();
        Start.idle(200);
        Start.register("سارا");
        assertTrue(report.isFinishing());

        Start.sync();
        Map<String, String> sent = Start.awaitRequest("/points/api/point/100001/setPointError", "description", "دیگر اینجا نیست");
        assertEquals("NotExist", sent.get("errorType"));
    }

    /**
     * By the Saadi cinema stop, the nearby list's bus page lists line 70 (701); its first tap
     * shows the line on the map, the next opens its stops.
     */
    @Test
    public void busLineStopLeadsToItsStationAndLines() throws Exception {
        Start.locate(main, 52.5386, 29.6172);
        main.findViewById(R.id.nearImageView).performClick();
        Start.idle(100);
        RecyclerView buses = Start.searchPage(main, SearchByPublicVehicleRecyclerFragment.class);
        String line70 = "خط 70 : نمازی - ترمینال کاراندیش";
        Start.waitFor(() -> buses.getAdapter() != null && Start.row(buses, 0) != null && Start.findText(buses, line70) != null);
        Fragment before = main.getBottomSheet().getInnerFragment();
        Start.tapText(buses, line70);
        Start.tapText(buses, line70);
        Fragment line = Start.awaitSheet(main, before, BusLineDetailFragment.class);
        assertEquals(701, line.getArguments().getInt("bid"));
        Start.waitFor(() -> "خط 70".equals(text(line, R.id.tvH1)));
        assertEquals("میدان نمازی/ترمینال کاراندیش", text(line, R.id.tvH2));

        stationRow(line, "سینما سعدی").findViewById(R.id.ibLoadStation).performClick();
        Fragment station = awaitSheet(BusStationDetailFragment.class);
        assertEquals(3, station.getArguments().getInt("sid"));
        Start.waitFor(() -> "ایستگاه سینما سعدی".equals(text(station, R.id.tvH1)));

        ((View) Start.findText(station.getView(), "ترمینال کاراندیش - نمازی").getParent().getParent()).performClick();
        Fragment back = awaitSheet(BusLineDetailFragment.class);
        assertEquals(702, back.getArguments().getInt("bid"));
        Start.waitFor(() -> "ترمینال کاراندیش/میدان نمازی".equals(text(back, R.id.tvH2)));
    }

    // ---- what the user sees and does ----

    /**
     * Waits for the sheet to hold a new fragment of the class and returns it.
     */
    private Fragment awaitSheet(Class<? extends Fragment> type) throws Exception {
        return Start.awaitSheet(main, main.getBottomSheet().getInnerFragment(), type);
    }

    private static String text(Fragment sheet, int id) {
        View view = sheet.getView().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /**
     * The texts of the visible rows of the sheet's body, in order.
     */
    private static List<String> sheetRows(Fragment sheet) {
        ViewGroup body = (ViewGroup) sheet.getView().findViewById(R.id.llBase);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < body.getChildCount(); i++) {
            View row = body.getChildAt(i);
            if (row instanceof TextView && row.getVisibility() == View.VISIBLE)
                rows.add(((TextView) row).getText().toString());
        }
        return rows;
    }

    private static View stationRow(Fragment sheet, String title) {
        ViewGroup body = (ViewGroup) sheet.getView().findViewById(R.id.llBase);
        for (int i = 0; i < body.getChildCount(); i++) {
            View row = body.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.tvTitle)).getText().toString()))
                return row;
        }
        throw new AssertionError("no stop " + title);
    }
}
