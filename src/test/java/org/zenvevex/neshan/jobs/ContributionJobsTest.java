package org.zenvevex.neshan.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.AppConfig;
import org.zenvevex.neshan.Start;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.activities.SplashScreenActivity;
import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.activities.drawers.PointErrorReviewActivity;
import org.zenvevex.neshan.activities.drawers.PointSubmissionActivity;
import org.zenvevex.neshan.activities.drawers.RoadErrorReviewActivity;
import org.zenvevex.neshan.fragments.BadgeProfileDialogFragment;
import org.zenvevex.neshan.fragments.drawers.addpoint.AddPointStep1Fragment;
import org.zenvevex.neshan.fragments.drawers.addpoint.AddPointStep3Fragment;
import org.zenvevex.neshan.fragments.drawers.addpoint.AddPointStep4Fragment;
import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.odmatrix.ODLocationService;
import org.zenvevex.neshan.services.JobSendingService;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex7.core.MapPos;

/**
 * Contributions: adding and editing places and personal places, checking nearby places,
 * reviewing reported errors, and the background work around them (sync, the stop prompt, pulling
 * the user's own places, badges). Each test checks what the app stores, shows and sends to the
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.Device.class)
public class ContributionJobsTest {

    private static final String RESTAURANT_LAYER = "رستوران";

    @After
    public void settle() throws Exception {
        Start.awaitQuietServer();
    }

    // ---- add or edit a place, a personal place or an event ----

    @Test
    public void addPlaceFromDrawerIsStoredAndSent() throws Exception {
        MainActivity main = Start.startMain();
        addPlace(main, RESTAURANT_LAYER, "Kebab Corner");
        int id = Start.intOf("SELECT point_id FROM metadata WHERE value=?", "Kebab Corner");
        assertEquals(8, Start.intOf("SELECT layer_id FROM points WHERE id=?", String.valueOf(id)));
        assertEquals(1, Start.intOf("SELECT count(*) FROM jobs WHERE type=?", "addPoint"));

        Start.sync();
        Map<String, String> sent = Start.awaitRequest("/ZurichMobileV7/addPoint", "metadata[81]", "Kebab Corner");
        assertEquals("8", sent.get("layer_id"));
        Start.waitFor(() -> Start.intOf("SELECT count(*) FROM points WHERE server_id IS NOT NULL AND id=?", String.valueOf(id)) == 1);
        Start.waitFor(() -> Start.intOf("SELECT count(*) FROM jobs") == 0);
    }

    @Test
    public void editPlaceFromSheetIsSentAsEdit() throws Exception {
        MainActivity main = signedIn("Sara", 10);
        int player = Start.prefs("NESHAN").getInt("player_id", -1);
        Start.tapText(Start.findPlace(main, "شرزه", "رستوران شرزه").getView(), "ویرایش یا تکمیل اطلاعات");
        AddPointActivity edit = (AddPointActivity) Start.launchNext(main);
        click(step(edit, AddPointStep1Fragment.class), R.id.btnNext);
        fields(edit).get(2).setText("071-32240000");
        click(step(edit, AddPointStep4Fragment.class), R.id.btnSubmit);
        assertTrue(edit.isFinishing());
        // The edit is a new local copy in the place's group, by the editor.
        int copy = Start.intOf("SELECT point_id FROM metadata WHERE value=?", "071-32240000");
        assertEquals(player, Start.intOf("SELECT editor_id FROM points WHERE id=?", String.valueOf(copy)));
        assertEquals(Start.intOf("SELECT `group` FROM points WHERE id=24"), Start.intOf("SELECT `group` FROM points WHERE id=?", String.valueOf(copy)));

        Start.sync();
        Map<String, String> sent = Start.awaitRequest("/ZurichMobileV7/editPoint", "metadata[83]", "071-32240000");
        assertEquals("100024", sent.get("pointId"));
        Start.waitFor(() -> Start.intOf("SELECT server_id FROM points WHERE id=?", String.valueOf(copy)) == 100024);
    }

    @Test
    public void savePersonalPlaceFromLongPress() throws Exception {
        MainActivity main = Start.startMain();
        main.getMapView().performLongPress(MapView.projection.fromWgs84(new MapPos(52.54, 29.62)));
        Start.tapText(main.getBottomSheet(), "مکان شخصی");
        AddPointActivity add = (AddPointActivity) Start.launchNext(main);
        click(step(add, AddPointStep1Fragment.class), R.id.btnNext);
        fields(add).get(0).setText("Home");
        click(step(add, AddPointStep4Fragment.class), R.id.btnSubmit);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        shadowOf(main).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        int id = Start.intOf("SELECT point_id FROM metadata WHERE value=?", "Home");
        assertEquals(20000, Start.intOf("SELECT layer_id FROM points WHERE id=?", String.valueOf(id)));
        assertEquals(1, Start.intOf("SELECT count(*) FROM jobs WHERE type=?", "addPoint"));
    }

    // ---- validate nearby places ----

    @Test
    public void validateNearbyPlacesFromDrawer() throws Exception {
        PointSubmissionActivity review = openReview();
        RecyclerView list = (RecyclerView) review.findViewById(R.id.recyclerView);

        String first = ((TextView) Start.row(list, 0).findViewById(R.id.tvTitle)).getText().toString();
        Start.row(list, 0).findViewById(R.id.btnYes).performClick();
        Start.waitFor(() -> !first.equals(((TextView) Start.row(list, 0).findViewById(R.id.tvTitle)).getText().toString()));
        review.findViewById(R.id.dontKnowButton).performClick();
        int valid = Start.intOf("SELECT p.server_id FROM points p JOIN metadata m ON m.point_id=p.id WHERE p.is_validate=1 AND m.value=?", first);
        int unknown = Start.intOf("SELECT server_id FROM points WHERE is_validate=-1");

        Start.sync();
        assertEquals("1", Start.awaitRequest("/ZurichMobileV7/validatePoint", "pointId", String.valueOf(valid)).get("isValid"));
        Start.awaitRequest("/ZurichMobileV7/notknow", "pointId", String.valueOf(unknown));
    }

    @Test
    public void validateNearbyPlacesAsksEveryPlaceWhenNoIsTappedTwice() throws Exception {
        PointSubmissionActivity review = openReview();
        RecyclerView list = (RecyclerView) review.findViewById(R.id.recyclerView);

        // A quick second tap on "no" comes while the next places load.
        review.findViewById(R.id.noButton).performClick();
        review.findViewById(R.id.noButton).performClick();
        Start.idle(500);
        // Each place shown after that is answered "don't know" until none is left.
        while (!review.isFinishing()) {
            String shown = ((TextView) Start.row(list, 0).findViewById(R.id.tvTitle)).getText().toString();
            review.findViewById(R.id.dontKnowButton).performClick();
            Start.waitFor(() -> review.isFinishing() || !shown.equals(((TextView) Start.row(list, 0).findViewById(R.id.tvTitle)).getText().toString()));
        }
        assertEquals(0, Start.intOf("SELECT count(*) FROM points WHERE is_transparent=1 AND is_trap=0 AND is_validate IS NULL"));
    }

    /**
     * A signed-in user opens the review of nearby places from the drawer once the data packs are
     * in; returns the review screen with its first places listed.
     */
    private static PointSubmissionActivity openReview() throws Exception {
        MainActivity main = signedIn("Reza", 0);
        // The review waits until the data packs are in.
        Start.sync();
        Start.waitFor(() -> Start.prefs("NESHAN").getBoolean("pack_finished", false));
        main.findViewById(R.id.tvPointReview).performClick();
        Start.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        PointSubmissionActivity review = (PointSubmissionActivity) Start.launchNext(main);
        RecyclerView list = (RecyclerView) review.findViewById(R.id.recyclerView);
        Start.waitFor(() -> Start.row(list, 0) != null);
        return review;
    }

    // ---- review reported place and road errors ----

    @Test
    public void reviewPlaceErrorsFromDrawer() throws Exception {
        MainActivity main = signedIn("Mina", 2);
        assertTrue(ApiFactory.getShirazService().setPointError(100030, "neighbour-" + System.nanoTime(), "PermanentClose", "", "Closed for good").execute().body());
        int votes = Start.requests("/points/api/point/setPointErrorValidation/").size();

        main.findViewById(R.id.tvPointErrorReview).performClick();
        Start.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        PointErrorReviewActivity review = (PointErrorReviewActivity) Start.launchNext(main);
        assertTrue(((TextView) review.findViewById(R.id.tvTitle)).getText().length() > 0);
        review.findViewById(R.id.btnAccept).performClick();

        Start.waitFor(() -> Start.requests("/points/api/point/setPointErrorValidation/").size() == votes + 1);
        assertEquals("Accept", Start.last("/points/api/point/setPointErrorValidation/").get("voteType"));
    }

    @Test
    public void reviewRoadErrorsFromDrawer() throws Exception {
        MainActivity main = signedIn("Omid", 2);
        // A report on Karimkhan Zand boulevard (ROADS 5001), which the review shows by its name.
        assertTrue(ApiFactory.getShirazService().setRoadError("neighbour-" + System.nanoTime(), 5001, false, "", false, "None",
                false, true, "None", false, "Closed for works", 5849000, 3454000).execute().body());
        int votes = Start.requests("/points/api/road/setRoadErrorValidation/").size();

        // The drawer keeps this row hidden; its click still opens the review.
        main.findViewById(R.id.tvRoadErrorReview).performClick();
        Start.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        RoadErrorReviewActivity review = (RoadErrorReviewActivity) Start.launchNext(main);
        Start.waitFor(() -> "بلوار کریمخان زند".equals(((TextView) review.findViewById(R.id.tvTitle)).getText().toString()));
        review.findViewById(R.id.btnReject).performClick();

        Start.waitFor(() -> Start.requests("/points/api/road/setRoadErrorValidation/").size() == votes + 1);
        assertEquals("Reject", Start.last("/points/api/road/setRoadErrorValidation/").get("voteType"));
    }

    // ---- sync of queued jobs, commands and packs ----

    @Test
    public void syncBringsOthersPlacesIntoDbAndSearch() throws Exception {
        MainActivity main = Start.startMain();
        String neighbour = "neighbour-" + System.nanoTime();
        Start.api(neighbour, "validatePoint", "pointId", "100001", "isValid", "1", "isOnline", "1", "validation_datetime", "2024-01-01 10:00:00");
        Start.sync();
        Start.waitFor(() -> Start.intOf("SELECT value FROM settings WHERE `key`=?", "validation") > 0);
        assertEquals(1, Start.intOf("SELECT is_validate FROM points WHERE server_id=100001"));
        // A sync with nothing new, then one with a place from another device.
        Start.sync();
        Map<String, String> cursors = Start.last("/ZurichMobileV7/playerValidateAndNotKnow");
        assertEquals(cursors.get("id"), cursors.get("validate_id"));
        int serverId = Start.api(neighbour, "addPoint", "layer_id", "8", "geo[long]", "52.5455", "geo[lat]", "29.6155",
                "metadata[81]", "Faludeh Corner", "isTrap", "0", "isOnline", "1", "client_datetime", "2024-01-01 10:00:00")
                .getJSONObject("data").getInt("serverId");
        Start.sync();

        Start.waitFor(() -> Start.intOf("SELECT count(*) FROM points WHERE server_id=?", String.valueOf(serverId)) == 1);
        // The search box finds it.
        assertEquals(Start.intOf("SELECT id FROM points WHERE server_id=?", String.valueOf(serverId)),
                Start.findPlace(main, "Faludeh", "Faludeh Corner").getArguments().getInt("point_id"));
    }

    /**
     * A new device's first pack request that fails is asked again at the next sync.
     */
    @Test
    public void failedFirstPackRequestIsAskedAgainAtTheNextSync() throws Exception {
        Start.startMain();
        String api = AppConfig.apiBaseUrl;
        AppConfig.apiBaseUrl = "http://localhost:1/";
        try {
            Start.runScheduled(JobSendingService.class);
            Start.idle(2000);
        } finally {
            AppConfig.apiBaseUrl = api;
        }
        int asked = Start.server().getReceived("/ZurichMobileV7/getPacks").size();
        Start.sync();
        assertTrue(Start.server().getReceived("/ZurichMobileV7/getPacks").size() > asked);
    }

    // ---- stopped near unverified places ----

    @Test
    public void stopNearUnverifiedPlacesOpensTheirReview() throws Exception {
        Activity screen = stayBesideUnconfirmedPlaces(signedIn("Ali", 0));
        assertTrue(screen instanceof PointSubmissionActivity);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerView);
        Start.waitFor(() -> Start.row(list, 0) != null);
    }

    @Test
    public void stopNearAReportedPlaceOpensTheReportsReview() throws Exception {
        // A reviewer, and a report on one of the shipped places there (POINTS 40).
        MainActivity main = signedIn("Sara", 2);
        assertTrue(ApiFactory.getShirazService().setPointError(100040, "neighbour-" + System.nanoTime(), "IncorrectInformation", "", "Wrong name").execute().body());
        assertTrue(stayBesideUnconfirmedPlaces(main) instanceof PointErrorReviewActivity);
    }

    /**
     * Drives, then stays 11 minutes beside the unconfirmed places (POINTS 40-45), and opens the
     * screen that the stop prompt's notification opens. The phone has booted with location on,
     * and the system runs the location logger that the app's boot receiver starts.
     */
    private static Activity stayBesideUnconfirmedPlaces(MainActivity main) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = Start.locations();
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Start.boot();
        Robolectric.buildService(ODLocationService.class, Start.lastStarted(ODLocationService.class)).create().startCommand(0, 1);
        long time = System.currentTimeMillis() - 30 * 60000;
        shadowOf(locations).simulateLocation(Start.fix(52.50, 29.60, time));
        shadowOf(locations).simulateLocation(Start.fix(52.5392, 29.6173, time + 60000));
        shadowOf(locations).simulateLocation(Start.fix(52.5392, 29.6173, time + 12 * 60000));

        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Start.waitFor(() -> shadowOf(notifications).getNotification(50) != null);
        Intent open = shadowOf(shadowOf(notifications).getNotification(50).contentIntent).getSavedIntent();
        return Start.follow(Robolectric.buildActivity(SplashScreenActivity.class, open).setup().get());
    }

    // ---- pull the user's own places ----

    @Test
    public void logInPullsOwnPlacesOnce() throws Exception {
        MainActivity main = startOnOwnDevice();
        addPlace(main, RESTAURANT_LAYER, "Corner Shop");
        Start.sync();
        Start.waitFor(() -> Start.intOf("SELECT count(*) FROM points p JOIN metadata m ON m.point_id=p.id WHERE m.value=? AND p.server_id IS NOT NULL", "Corner Shop") == 1);
        int shop = Start.intOf("SELECT p.server_id FROM points p JOIN metadata m ON m.point_id=p.id WHERE m.value=?", "Corner Shop");
        // The account has a place of its own, added on another phone.
        String email = "nima@" + AppHelper.getAndroidId(main);
        Start.api(accountElsewhere("Nima", email), "addPoint", "layer_id", "4", "geo[long]", "52.5301", "geo[lat]", "29.6301",
                "metadata[41]", "Nima Garden", "isTrap", "0", "isOnline", "1", "client_datetime", "2024-01-01 10:00:00");

        Start.logIn(main, "Nima", email);

        Start.waitFor(() -> Start.intOf("SELECT count(*) FROM metadata WHERE value=?", "Nima Garden") == 1);
        assertEquals(1, Start.intOf("SELECT count(*) FROM points WHERE server_id=?", String.valueOf(shop)));
    }

    // ---- badge command ----

    @Test
    public void badgeCommandOpensBadgeDialog() throws Exception {
        MainActivity main = startOnOwnDevice();
        // The where-is row asks a user with no name to register as a guest.
        Start.goOnline(main);
        main.findViewById(R.id.tvWhereIs).performClick();
        Start.register("Sara");
        Start.sync();
        Start.waitFor(() -> Start.intOf("SELECT count(*) FROM jobs") == 0);
        addPlace(main, RESTAURANT_LAYER, "First Kebab");
        Start.sync();
        Start.waitFor(() -> Start.intOf("SELECT count(*) FROM jobs") == 0);
        // The next run fetches the badge the place earned.
        Start.sync();

        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Start.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification badge = shadowOf(notifications).getAllNotifications().get(0);
        Intent open = shadowOf(badge.contentIntent).getSavedIntent();
        MainActivity shown = (MainActivity) Robolectric.buildActivity(MainActivity.class, open).setup().get();
        Start.idle(500);
        BadgeProfileDialogFragment dialog = (BadgeProfileDialogFragment) shown.getSupportFragmentManager().findFragmentByTag("badgeProfile");
        assertNotNull(dialog);
        assertEquals("First place", ((TextView) dialog.getView().findViewById(R.id.tvTitle)).getText().toString());
    }

    // ---- helpers ----

    /**
     * Starts the app on a device of its own, new to the server stand-in of the run.
     */
    private static MainActivity startOnOwnDevice() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "device-" + System.nanoTime());
        return Start.startMain();
    }

    /**
     * Starts the app on a device of its own and logs in there as a player who has added this
     * many places from another phone first; the server counts them toward the level the profile
     * brings (an account is level 1, 20 points level 2, 100 level 3; a place earns 10).
     */
    private static MainActivity signedIn(String name, int places) throws Exception {
        MainActivity main = startOnOwnDevice();
        String email = name.toLowerCase() + "@" + AppHelper.getAndroidId(main);
        if (places > 0) {
            String session = accountElsewhere(name, email);
            for (int i = 0; i < places; i++)
                Start.api(session, "addPoint", "layer_id", "4", "geo[long]", String.valueOf(52.45 + i * 0.001), "geo[lat]", "29.55",
                        "metadata[41]", name + " garden " + i, "isTrap", "0", "isOnline", "1", "client_datetime", "2024-01-01 10:00:00");
        }
        Start.logIn(main, name, email);
        return main;
    }

    /**
     * Adds a place from the left drawer: its position is the map centre, then its layer, past
     * any similar places, its title.
     */
    private static void addPlace(MainActivity main, String layer, String title) {
        main.findViewById(R.id.tvAddPoint).performClick();
        AddPointActivity add = (AddPointActivity) Start.launchNext(main);
        click(step(add, AddPointStep1Fragment.class), R.id.btnNext);
        pickLayer(add, layer);
        if (add.getPager().getCurrentItem() == 1)
            click(step(add, AddPointStep3Fragment.class), R.id.btnNext);
        fields(add).get(0).setText(title);
        click(step(add, AddPointStep4Fragment.class), R.id.btnSubmit);
        assertTrue(add.isFinishing());
    }

    private static void pickLayer(AddPointActivity add, String title) {
        ListView layers = (ListView) add.findViewById(R.id.lvMain);
        for (int i = 0; i < layers.getAdapter().getCount(); i++) {
            if (title.equals(layers.getAdapter().getItem(i))) {
                shadowOf(layers).performItemClick(i);
                Start.idle(500);
                return;
            }
        }
        throw new AssertionError("no layer " + title);
    }

    private static Fragment step(AddPointActivity add, Class<? extends Fragment> type) {
        for (Fragment f : add.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f))
                return f;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void click(Fragment step, int id) {
        step.getView().findViewById(id).performClick();
        Start.idle(500);
    }

    private static List<EditText> fields(AddPointActivity add) {
        ViewGroup layout = (ViewGroup) step(add, AddPointStep4Fragment.class).getView().findViewById(R.id.llFields);
        List<EditText> fields = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof EditText)
                fields.add((EditText) layout.getChildAt(i));
        }
        return fields;
    }

    /**
     * An account made on another phone: the app there signs up on the portal page with the email
     * and the password "secret", and confirms the session the page hands it; returns the session.
     */
    private static String accountElsewhere(String name, String email) throws Exception {
        String phone = "phone-" + email;
        String key = StringUtils.md5(phone + "SALT_PLACEHOLDER").substring(0, 13);
        String page = Start.http("POST", AppConfig.portalUrl + "/mobile_login", null,
                Start.form("token", phone, "uuid", key, "name", name, "password", "secret", "email", email));
        Matcher session = Pattern.compile("setToken\\('([0-9a-f]+)'\\)").matcher(page);
        assertTrue(page, session.find());
        Start.api(phone, "confirmToken", "newToken", session.group(1));
        return session.group(1);
    }
}
