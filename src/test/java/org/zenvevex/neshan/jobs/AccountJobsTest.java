package org.zenvevex.neshan.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.zenvevex.neshan.Start;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.activities.drawers.LoginActivity;
import org.zenvevex.neshan.activities.drawers.ProfileActivity;
import org.zenvevex.neshan.activities.drawers.WhereIsActivity;
import org.zenvevex.neshan.adapters.TabPagerAdapter;
import org.zenvevex.neshan.fragments.drawers.LeaderBoardFragment;
import org.zenvevex.neshan.odmatrix.ODLocationService;
import org.zenvevex.neshan.services.OneSignalNotificationClickService;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.zurich.database.PointStore;
import org.zenvevex.stubserver.ServerStandIn;

/**
 * The account jobs, each run from the main screen's drawer as a user runs it (log in, register
 * as a guest, log out, profile, my actions, leaderboard, notification inbox, where-is), and the
 * push messages and notification actions that feed them. The portal page's script, which the
 * host's WebView does not run, is played by the test as the page would run it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.Device.class)
public class AccountJobsTest {

    /**
     * JUnit needs a rule field to be public; the rule supplies the running method's name, which
     * startApp needs to build a device id that differs per test.
     */
    @Rule
    public TestName test = new TestName();

    private ServerStandIn server;
    private MainActivity main;
    /**
     * The Android id this test wrote; compared with the uuid the app sends when registering.
     */
    private String device;

    @Before
    public void startApp() throws Exception {
        // Each test is a new install on its own device, so the one server stand-in of the run
        // sees each as a device of its own.
        device = "device-" + test.getMethodName();
        // Written before the server and the main screen are obtained, so anything that reads the
        // id while starting sees this test's value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, device);
        server = Start.server();
        main = Start.startMain();
    }

    // ---- log in ----

    @Test
    public void logInSignsInOnThePortalAndLoadsTheProfile() throws Exception {
        // Start.logIn returns the session value, which must end up both in the LOGIN preferences
        // and in the newToken field of the last confirmToken request.
        String session = Start.logIn(main, "Sara", "sara@" + device);

        assertEquals(session, Start.prefs("LOGIN").getString("loginToken", null));
        assertEquals(session, Start.last("/ZurichMobileV7/confirmToken").get("newToken"));
        // The drawer header is checked only after a pause and resume, as when the login screen
        // closes over the main screen.
        resume(main);
        assertEquals("Sara", ((TextView) drawer(R.id.nameTextView)).getText().toString());
        assertEquals(View.VISIBLE, drawer(R.id.ibLogout).getVisibility());
    }

    @Test
    public void logInPhotoPickerOpensOnceStorageIsAllowedAndHandsThePhotoToThePage() throws Exception {
        // With no one logged in, the header opens the login screen, hence the cast of the next
        // launched activity.
        drawer(R.id.flHeader).performClick();
        LoginActivity login = (LoginActivity) Start.launchNext(main);
        ShadowWebView web = shadowOf((WebView) login.findViewById(R.id.wvMain));
        // The bridge object is looked up under the name the login screen registered it with on its
        // WebView.
        LoginActivity.JavaScriptInterface js = (LoginActivity.JavaScriptInterface) web.getJavascriptInterface("JSInterface");
        Start.onBridge(js::openFileChooser);
        // Android asks for the storage and the user allows it.
        assertEquals(1003, shadowOf(login).getNextStartedActivityForResult().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not call back on its own; the grant is made in the shadow and then
        // reported to the screen by hand.
        login.onRequestPermissionsResult(1003, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult picker = shadowOf(login).getNextStartedActivityForResult();
        assertNotNull("no photo picker", picker);
        // The picker is a second result request, with code 1002, opened only after the grant.
        assertEquals(1002, picker.requestCode);

        // The user picks a picture; the page is told, and takes it as its script does.
        File picture = new File(login.getCacheDir(), "me.png");
        try (OutputStream out = new FileOutputStream(picture)) {
            // A real 64x48 PNG, so the later decode proves the page got image bytes and not just a
            // file name.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(login).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The screen tells the page by loading a javascript: URL, which the test reads from the
        // shadow since the script does not run.
        assertEquals("javascript:okFile();", web.getLastLoadedUrl());
        String[] photo = new String[1];
        // A one-element array lets the lambda hand back the result, since a lambda cannot assign a
        // local variable.
        Start.onBridge(() -> photo[0] = js.getFileResult());
        // The bridge returns the photo as Base64; decoding it to a non-null Bitmap shows the whole
        // PNG came through.
        byte[] png = Base64.decode(photo[0], Base64.DEFAULT);
        assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));
    }

    // ---- register as guest ----

    @Test
    public void registerAsGuestSavesTheNameAndSendsIt() throws Exception {
        // Going online first lets the queued registration be sent when Start.sync runs.
        Start.goOnline(main);
        drawer(R.id.tvWhereIs).performClick();
        // Where-is opened by a guest shows the registration dialog; Start.register fills in the
        // name.
        Start.register("Reza");

        assertEquals("Reza", Start.prefs("NESHAN").getString("full_name", null));
        assertEquals(WhereIsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The registration is queued, so the last registerDevice request only appears after a
        // sync.
        Start.sync();
        Map<String, String> registered = Start.last("/ZurichMobileV7/registerDevice");
        assertEquals("Reza", registered.get("name"));
        // The uuid field carries the Android id set in startApp.
        assertEquals(device, registered.get("uuid"));
    }

    // ---- log out ----

    @Test
    public void logOutSendsTheLogoutClearsTheAccountAndRestarts() throws Exception {
        String session = Start.logIn(main, "Omid", "omid@" + device);
        resume(main);
        drawer(R.id.ibLogout).performClick();
        // Logging out asks for confirmation first; the positive button does the work.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Installed before the click so the System.exit the app ends with throws instead of ending
        // the test run.
        ProcessEnd end = new ProcessEnd();
        try {
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The exit is seen by the handler on whatever thread made it, so the test polls the
            // flag rather than catching the exception.
            Start.waitFor(() -> end.ended);
        } finally {
            // Always restored, or later tests would run with the security manager and handler
            // still in place.
            end.uninstall();
        }

        // The logout request sends the session value in its uuid field.
        assertEquals(session, Start.last("/ZurichMobileV7/logout").get("uuid"));
        assertFalse(Start.prefs("LOGIN").contains("loginToken"));
        assertFalse(Start.prefs("NESHAN").contains("full_name"));
        boolean restarts = false;
        // Any scheduled alarm whose pending intent targets MainActivity counts as the restart; |=
        // keeps the result independent of alarm order.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            restarts |= MainActivity.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        assertTrue("no restart", restarts);
    }

    // ---- profile and avatar ----

    @Test
    public void profileShowsThePlayerAndLoadsTheAvatar() throws Exception {
        Start.logIn(main, "Leila", "leila@" + device);
        // -1 is only the default for a missing player_id.
        int playerId = Start.prefs("NESHAN").getInt("player_id", -1);
        drawer(R.id.flHeader).performClick();
        ProfileActivity profile = (ProfileActivity) Start.launchNext(main);

        assertEquals("Leila", ((TextView) profile.findViewById(R.id.nameTextView)).getText().toString());
        // The avatar URL is cached under the key avatar_url_-1 and ends in the player's id, e.g.
        // player 12 gives a URL ending /avatar/12.png.
        Start.waitFor(() -> Start.prefs("CACHE").getString("avatar_url_-1", "").endsWith("/avatar/" + playerId + ".png"));
        assertEquals(String.valueOf(playerId), Start.last("/ZurichMobileV7/profileAvatar").get("playerId"));
    }

    // ---- my actions ----

    @Test
    public void myActionsListsThePlacesTheUserAdded() throws Exception {
        // A place this device sent while its user was still a guest; the account takes it over.
        int place = Start.api(device, "addPoint", "layer_id", "8", "geo[long]", "52.54", "geo[lat]", "29.61", "isTrap", "0",
                "metadata[81]", "Ghavam kitchen", "isOnline", "1").getJSONObject("data").getInt("serverId");
        // Logging in after the place was sent from this device is what the account takeover
        // depends on.
        Start.logIn(main, "Kaveh", "kaveh@" + device);
        PointStore points = new PointStore(main);
        // The history screen is opened only once the local store has a row for the server id, or
        // its list could be read before the sync filled it.
        Start.waitFor(() -> points.getPointIdByServerId(place) > 0);
        resume(main);
        drawer(R.id.tvHistory).performClick();
        Activity actions = Start.launchNext(main);

        // Exactly one row is expected: the place added above, found by its metadata text.
        ListView places = page(actions, f -> f instanceof TabPagerAdapter.PlacesFragment).findViewById(R.id.lvMain);
        assertEquals(1, places.getCount());
        assertTrue(places.getItemAtPosition(0).toString().contains("Ghavam kitchen"));
    }

    // ---- leaderboard ----

    @Test
    public void leaderBoardRanksThePlayersByTheirPlaces() throws Exception {
        drawer(R.id.tvLeaderBoard).performClick();
        Activity board = Start.launchNext(main);
        // The pager holds more than one leaderboard page; the one with type TYPE_ADDED is picked
        // by its fragment arguments.
        ListView list = page(board, f -> f.getArguments().getInt("type") == LeaderBoardFragment.TYPE_ADDED).findViewById(R.id.lvLeaderBoard);
        // At least three rows means the board has been loaded from the server.
        Start.waitFor(() -> list.getCount() >= 3);

        // Of the shipped places, two were added by this player.
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built through the adapter with no recycled view, so rows not laid out on
            // screen can still be read.
            View row = list.getAdapter().getView(i, null, list);
            if ("علی رضایی".equals(((TextView) row.findViewById(R.id.nameTextView)).getText().toString())) {
                assertEquals("2", ((TextView) row.findViewById(R.id.numberTextView)).getText().toString());
                // Stops at the first row with the expected name; only its count is checked.
                return;
            }
        }
        // Reached only when no row carries the expected name.
        throw new AssertionError("player not listed");
    }

    // ---- notification inbox ----

    @Test
    public void notificationInboxListsPushedMessages() throws Exception {
        // Action none with an empty uri, so the message has no link.
        push("push-1", message("Road works", "none", ""));
        drawer(R.id.tvNotification).performClick();
        Activity inbox = Start.launchNext(main);

        RecyclerView list = inbox.findViewById(R.id.rvMain);
        // The inbox lists one item per pushed message; one push gives one row.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Road works", ((TextView) Start.row(list, 0).findViewById(R.id.tvTitle)).getText().toString());
    }

    // ---- where-is ----

    @Test
    public void whereIsShowsTheCodeAndFollowsAFriendByTheirs() throws Exception {
        int friend = otherPlayer("friend-of-nima", "Ali");
        int friendCode = whereCode("friend-of-nima", friend);
        Start.goOnline(main);
        // A guest names themself in the registration dialog, which opens where-is while the
        // registration is still queued.
        drawer(R.id.tvWhereIs).performClick();
        Start.register("Nima");
        Activity whereIs = Start.launchNext(main);
        // The screen's code has to be six digits before the followings page is used.
        Start.waitFor(() -> ((TextView) whereIs.findViewById(R.id.tvCode)).getText().toString().matches("\\d{6}"));

        // The followings page is the pager fragment whose followings argument is true.
        View followings = page(whereIs, f -> f.getArguments().getBoolean("followings"));
        ((EditText) followings.findViewById(R.id.etCode)).setText(String.valueOf(friendCode));
        followings.findViewById(R.id.btnAdd).performClick();
        Start.waitFor(() -> main.getString(R.string.where_is_added).equals(ShadowToast.getTextOfLatestToast()));
        // The add request carries the code exactly as typed.
        assertEquals(String.valueOf(friendCode), Start.last("/locate/where/add").get("code"));

        // The friend's device finds the request among its commands and accepts it; the next sync
        // brings the answer, and the followings tab lists the friend.
        JSONArray commands = Start.api("friend-of-nima", "command").getJSONArray("data");
        // The friend's newest command is the request just made; its playerId is the asker's id.
        int asker = commands.getJSONObject(commands.length() - 1).getJSONObject("data").getInt("playerId");
        Start.http("POST", server.urlFor("http://locate.example/") + "where/confirm", null, Start.form("playerId", String.valueOf(friend),
                "token", "friend-of-nima", "flavor", "shiraz", "requestId", String.valueOf(asker), "answer", "Accept"));
        // The answer reaches this device only with the next sync.
        Start.sync();
        // The page and its list are looked up on each poll so a rebuilt fragment is still found.
        Start.waitFor(() -> ((ListView) page(whereIs, f -> f.getArguments().getBoolean("followings")).findViewById(R.id.lvMain)).getCount() == 1);
    }

    // ---- push messages ----

    @Test
    public void pushShowsANotificationThatOpensItsLinkAndReportsTheOpening() throws Exception {
        // Two pushes with different ids and links, so each tap can be matched to its own report
        // and link.
        push("push-1", message("New bus line", "web", "http://example.org/line-12"));
        push("push-2", message("Road closed", "web", "http://example.org/road-7"));
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(2, shown.size());

        // Each push's tap opens its own link and reports its own opening.
        for (Notification notification : shown) {
            // Notification order is not relied on; the title tells which push each one is.
            boolean bus = "New bus line".equals(shadowOf(notification).getContentTitle().toString());
            String report = "/onesignal/api/v1/notifications/" + (bus ? "push-1" : "push-2");
            // Counting earlier reports first lets the wait detect the report this tap causes.
            int reports = server.getReceived(report).size();
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(OneSignalNotificationClickService.class.getName(), tap.getComponent().getClassName());
            // The tap's intent is run through the click service directly, as a tap would start it.
            runService(tap);
            Start.waitFor(() -> server.getReceived(report).size() > reports);
            assertEquals("true", Start.last(report).get("opened"));
            // The link is opened from the application context, so the shadow of the application
            // records it.
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(bus ? "http://example.org/line-12" : "http://example.org/road-7", opened.getDataString());
        }
    }

    /**
     * A silent push in the big-text layout comes without a sound.
     */
    @Test
    public void silentBigTextPushHasNoSound() throws Exception {
        // put replaces the defaults set in message, turning on the big-text model and silence.
        push("push-quiet", message("Road works", "none", "").put("model", "bigtext").put("silent", 1));
        Notification shown = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // A silent push carries this exact Uri as its sound.
        assertEquals(Uri.parse("android.intent.extra.ringtone.SHOW_SILENT"), shown.sound);
    }

    // ---- notification actions ----

    @Test
    public void followRequestNotificationAnswersAlwaysToTheServer() throws Exception {
        Start.logIn(main, "Mina", "mina@" + device);
        // The logged-in player's id; where-is notifications are keyed from player ids.
        int me = Start.prefs("NESHAN").getInt("player_id", -1);
        int friend = otherPlayer("friend-of-mina", "Hadi");
        int later = otherPlayer("other-friend-of-mina", "Reza");
        // Both other players ask to follow Mina with her code, fetched with her login token.
        for (int asker : new int[]{friend, later})
            Start.http("POST", server.urlFor("http://locate.example/") + "where/add", null,
                    Start.form("playerId", String.valueOf(asker), "token", asker == friend ? "friend-of-mina" : "other-friend-of-mina",
                            "flavor", "shiraz", "code", String.valueOf(whereCode(Start.prefs("LOGIN").getString("loginToken", null), me))));
        // The requests reach this device only with a sync.
        Start.sync();

        // With two requests pending, the first one's buttons answer the first.
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waiting for the later request's notification means both are showing before the first one
        // is answered.
        Start.waitFor(() -> shadowOf(notifications).getNotification(8000 + later) != null);
        // Follow-request notifications use id 8000 plus the asking player's id, e.g. player 5
        // gives 8000+5 = 8005.
        Notification ask = shadowOf(notifications).getNotification(8000 + friend);
        int answers = server.getReceived("/locate/where/confirm").size();
        // The third action is the one whose answer is checked to be Always.
        runService(shadowOf(ask.actions[2].actionIntent).getSavedIntent());
        Start.waitFor(() -> server.getReceived("/locate/where/confirm").size() > answers);
        Map<String, String> answer = Start.last("/locate/where/confirm");
        assertEquals("Always", answer.get("answer"));
        assertEquals(String.valueOf(friend), answer.get("requestId"));
        // Answering removes that request's notification.
        assertNull(shadowOf(notifications).getNotification(8000 + friend));
    }

    // ---- what the user, the portal page and other players do ----

    /**
     * Delivers a push as the push service does: the message JSON under data.custom.a.
     */
    private void push(String id, JSONObject message) throws Exception {
        Bundle data = new Bundle();
        // The message is a JSON string inside a JSON string: custom holds i, the push id, and a,
        // the message text.
        data.putString("custom", new JSONObject().put("i", id).put("a", message.toString()).toString());
        // Sent as the push service's background broadcast, with the payload under data.
        main.sendBroadcast(new Intent("com.onesignal.BackgroundBroadcast.RECEIVE").putExtra("data", data));
        // Lets the main looper run the receiver and post the notification before the test checks.
        Start.idle(100);
    }

    /**
     * Defaults shared by the push tests: normal model, shown, not silent, and r, x and y of zero;
     * a test overrides any field by calling put on the result.
     */
    private static JSONObject message(String title, String action, String uri) throws Exception {
        return new JSONObject().put("title", title).put("comment", "See the map").put("action", action).put("uri", uri)
                .put("model", "normal").put("shown", 1).put("date", "today").put("r", 0).put("x", 0).put("y", 0)
                .put("silent", 0).put("cancel_time", 0);
    }

    /**
     * Another player's device registers a name; returns the player's id.
     */
    private int otherPlayer(String token, String name) throws Exception {
        // The token stands for the other device; the player id comes back under data.id.
        return Start.api(token, "registerDevice", "name", name).getJSONObject("data").getInt("id");
    }

    /**
     * The player's where-is code, as their where-is screen shows it.
     */
    private int whereCode(String token, int playerId) throws Exception {
        String url = server.urlFor("http://locate.example/") + "where/?playerId=" + playerId + "&token=" + token + "&flavor=shiraz";
        return new JSONObject(Start.http("GET", url, null, null)).getInt("code");
    }

    // ---- host helpers ----

    /**
     * Stands in for the end of the process: System.exit throws instead, and the exception it
     * leaves uncaught on the calling thread is taken here rather than by the crash reporter,
     * which would end the host's process.
     */
    private static final class ProcessEnd extends SecurityManager implements Thread.UncaughtExceptionHandler {
        /**
         * Taken at construction, before this object replaces it, so uninstall can restore it and
         * other crashes still reach it.
         */
        private final Thread.UncaughtExceptionHandler crashReporter = Thread.getDefaultUncaughtExceptionHandler();
        /**
         * Set on whichever thread tried to exit and read by the test thread while polling, hence
         * volatile.
         */
        volatile boolean ended;

        /**
         * Both are installed together; the exit turns into an exception only with the security
         * manager, and that exception is caught only with the handler.
         */
        ProcessEnd() {
            Thread.setDefaultUncaughtExceptionHandler(this);
            System.setSecurityManager(this);
        }

        /**
         * Left empty so every other check passes, including clearing the security manager in
         * uninstall.
         */
        @Override
        public void checkPermission(java.security.Permission permission) {
        }

        /**
         * Runtime exit asks the security manager first, so throwing here keeps the process alive
         * and carries the status in the message.
         */
        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            // The exit exception may come wrapped, so the whole cause chain is searched.
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                // String.valueOf turns a null message into text, so startsWith cannot fail on it.
                if (cause instanceof SecurityException && String.valueOf(cause.getMessage()).startsWith("exit ")) {
                    ended = true;
                    return;
                }
            }
            // Anything that is not the exit goes to the handler that was in place before.
            crashReporter.uncaughtException(thread, e);
        }

        /**
         * The security manager is cleared first, which checkPermission allows, then the earlier
         * handler is restored.
         */
        void uninstall() {
            System.setSecurityManager(null);
            Thread.setDefaultUncaughtExceptionHandler(crashReporter);
        }
    }

    /**
     * Looks up a view in the main screen's left drawer.
     */
    private View drawer(int id) {
        return Start.leftDrawer(main).findViewById(id);
    }

    /**
     * The view of the screen's pager page that the test picks.
     */
    private static View page(Activity screen, Predicate<Fragment> which) {
        // Returns the first fragment the predicate accepts, in the fragment manager's order.
        for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (which.test(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no such page");
    }

    /**
     * The screen comes back to the front, as when the screen over it closes.
     */
    private static void resume(Activity screen) {
        // Pausing and resuming through instrumentation runs the screen's lifecycle callbacks as a
        // real return to the front would.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        // Leaves time for the work the resume posts.
        Start.idle(1000);
    }

    private static void runService(Intent intent) throws Exception {
        // The service class is taken from the intent's component; asSubclass fails if it is not an
        // IntentService.
        Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        // handleIntent runs the service's work on the test thread, so its effects exist when the
        // call returns.
        Robolectric.buildIntentService(service, intent).create().handleIntent();
    }

    /**
     * A where-is change a minute after the screen opened fetches the code again; when the first
     * code's countdown would have run out, the fetched code is still shown.
     */
    @Test
    public void whereIsCodeStaysAfterARefresh() throws Exception {
        Start.goOnline(main);
        drawer(R.id.tvWhereIs).performClick();
        Start.register("Nima");
        Activity whereIs = Start.launchNext(main);
        TextView code = whereIs.findViewById(R.id.tvCode);
        Start.waitFor(() -> code.getText().toString().matches("\\d{6}"));

        // The main looper's clock moves 60 seconds before the refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Requests made so far, so the wait can see the refetch.
        int asked = server.getReceived("/locate/where/").size();
        whereIs.sendBroadcast(new Intent("where-is"));
        // The wait needs both the new request and the loading view hidden, meaning the fetched
        // code is on screen.
        Start.waitFor(() -> server.getReceived("/locate/where/").size() > asked
                && whereIs.findViewById(R.id.vLoad).getVisibility() == View.GONE);
        // 70 more seconds puts the clock 130 seconds after opening but only 70 after the refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertTrue(code.getText().toString().matches("\\d{6}"));
    }

    /**
     * A push for a place is shown only on a device near it, where its location logger last
     * found it.
     */
    @Test
    public void locatedPushShowsOnlyNearTheDevice() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location permission and an enabled GPS provider are needed before the location logger
        // starts.
        shadowOf(Start.locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Start.boot();
        // Runs the service the boot started, with the intent the boot used.
        Robolectric.buildService(ODLocationService.class, Start.lastStarted(ODLocationService.class)).create().startCommand(0, 1);
        // The simulated fix is taken now, so it counts as the device's latest position.
        shadowOf(Start.locations()).simulateLocation(Start.fix(52.5392, 29.6173, System.currentTimeMillis()));
        // Same coordinates as the fix, radius 500.
        push("push-near", message("Road works here", "none", "").put("r", 500).put("x", 29.6173).put("y", 52.5392));
        // About 0.06 and 0.08 degrees away from the fix, kilometres off, with the same radius.
        push("push-far", message("Road works far away", "none", "").put("r", 500).put("x", 29.70).put("y", 52.60));
        List<Notification> shown = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Road works here", shadowOf(shown.get(0)).getContentTitle().toString());
    }
}
