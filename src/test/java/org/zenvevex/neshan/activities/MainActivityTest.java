package org.zenvevex.neshan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.zenvevex.neshan.Start;
import org.zenvevex.neshan.fragments.BottomSheetFragment.BusLineDetailFragment;
import org.zenvevex.neshan.fragments.BottomSheetFragment.PointDetailFragment2;
import org.zenvevex.neshan.fragments.MapFragment;
import org.zenvevex.neshan.fragments.drawers.LeftDrawerFragment;
import org.zenvevex.neshan.fragments.drawers.RightDrawerFragment2;
import org.zenvevex.neshan.tools.KeyedRunnable;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.core.MapPos;

/**
 * The app goes from its launch screen to the main screen, which holds the map, both drawers and
 * the bottom sheet, and the main screen's joins work as their callers expect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.Device.class)
public class MainActivityTest {

    private MainActivity main;

    @Before
    public void startApp() throws Exception {
        Activity screen = Start.startApp();
        assertTrue("reached " + screen.getClass().getSimpleName(), screen instanceof MainActivity);
        main = (MainActivity) screen;
    }

    @Test
    public void holdsMapDrawersAndSheet() {
        MapFragment mapFragment = main.getMapFragment();
        assertNotNull(mapFragment);
        assertNotNull(mapFragment.getView());
        assertNotNull(main.getMapView());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.leftDrawer) instanceof LeftDrawerFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.rightDrawer) instanceof RightDrawerFragment2);
        assertNotNull(main.getBottomSheet());
        assertNotNull(main.getLayerController());
        assertNotNull(main.getMapConfig().layer);
    }

    @Test
    public void openRoutingStartsRoutingWithBothEnds() {
        main.openRouting(new MapPos(1, 2), "A", new MapPos(3, 4), "B");
        Intent routing = shadowOf(main).getNextStartedActivity();
        assertEquals(RoutingActivity.class.getName(), routing.getComponent().getClassName());
        assertEquals("A", routing.getStringExtra("FROM"));
        assertEquals(1, routing.getDoubleExtra("FROM_X", 0), 0);
        assertEquals(2, routing.getDoubleExtra("FROM_Y", 0), 0);
        assertEquals("B", routing.getStringExtra("TO"));
        assertEquals(3, routing.getDoubleExtra("TO_X", 0), 0);
        assertEquals(4, routing.getDoubleExtra("TO_Y", 0), 0);
    }

    @Test
    public void showUserPointOpensThePointInTheSheet() {
        main.onNewIntent(new Intent(main, MainActivity.class).setAction("SHOW_USER_POINT").putExtra("point_id", 7));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Fragment sheet = main.getBottomSheet().getInnerFragment();
        assertTrue(sheet instanceof PointDetailFragment2);
        assertEquals(7, sheet.getArguments().getInt("point_id"));
    }

    @Test
    public void showBusLineOpensTheLineWithItsSource() {
        // As when a search result is tapped: the map has its results layer, which the sheet
        // draws the paired line on.
        main.clearResults();
        main.showBusLine(701, null, new MapPos(1, 2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Fragment sheet = main.getBottomSheet().getInnerFragment();
        assertTrue(sheet instanceof BusLineDetailFragment);
        assertEquals(701, sheet.getArguments().getInt("bid"));
        assertEquals(1, sheet.getArguments().getDouble("srx"), 0);
        assertEquals(2, sheet.getArguments().getDouble("sry"), 0);
    }

    @Test
    public void backRunsThePendingActionFirst() {
        final boolean[] ran = {false};
        main.setPendingAction(new KeyedRunnable("search") {
            @Override
            public void run() {
                ran[0] = true;
            }
        });
        main.onBackPressed();
        assertTrue(ran[0]);
        assertEquals(null, main.getPendingAction());
    }

    @Test
    public void showLayersOpensTheRightDrawer() {
        main.showLayers();
        // The drawer slides in as frames are drawn; Robolectric draws none, so the test draws
        // them as the display would.
        View screen = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            screen.draw(canvas);
        }
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawerLayout)).isDrawerOpen(Gravity.RIGHT));
    }
}
