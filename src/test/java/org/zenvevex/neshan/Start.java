package org.zenvevex.neshan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;
import org.zenvevex.neshan.activities.InstantSearchActivity;
import org.zenvevex.neshan.activities.LayersActivity;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.activities.RoutingActivity;
import org.zenvevex.neshan.activities.SplashScreenActivity;
import org.zenvevex.neshan.activities.drawers.LoginActivity;
import org.zenvevex.neshan.activities.drawers.TourActivity;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.fragments.BottomSheetFragment.PointDetailFragment2;
import org.zenvevex.neshan.fragments.search.SearchDialogFragment;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.helpers.SearchHistory;
import org.zenvevex.neshan.helpers.WhereIsStore;
import org.zenvevex.neshan.location.NavigationManager;
import org.zenvevex.neshan.map.layers.LayerController;
import org.zenvevex.neshan.notification.NotificationStore;
import org.zenvevex.neshan.odmatrix.OdMatrixStorage;
import org.zenvevex.neshan.services.JobSendingService;
import org.zenvevex.neshan.services.PingService;
import org.zenvevex.neshan.tools.LocationTracker;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.tools.api.LocalDatabase;
import org.zenvevex.neshan.tools.c.ApiClient;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.neshan.zurich.command.CommandManager;
import org.zenvevex.neshan.zurich.job.JobManager;
import org.zenvevex.neshan.zurich.packs.PackManager;
import org.zenvevex.neshan.zurich.session.UserProfile;
import org.zenvevex.stubserver.ServerStandIn;

/**
 * Starts the app in its host, Robolectric: launches SplashScreenActivity as the launcher does and
 * follows the screens the app's own code starts until one stays, printing each. Run it with
 * {@code mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.Device.class)
public class Start {

    /**
     * How long, in host time, a screen may take to start the next one before it counts as
     * reached.
     */
    private static final Duration SETTLE = Duration.ofSeconds(10);

    /**
     * How long, in real time, a test waits at most for the app's work.
     */
    public static final Duration PATIENCE = Duration.ofSeconds(60);

    @Test
    public void start() throws Exception {
        Activity screen = startApp();
        System.out.println("Reached " + screen.getClass().getSimpleName());
    }

    /**
     * The folder the server stand-in publishes updates from, as flavor-versionCode.apk; empty
     * at the start of a run.
     */
    public static final File UPDATES = new File("target/updates");

    /**
     * The server stand-in on loopback, one for the whole run, as the app keeps the first clients
     * it builds. It serves the bus routing plugin the build makes and the updates in UPDATES.
     * Starting it points the app's server settings (AppConfig) at it.
     */
    private static ServerStandIn server;

    public static synchronized ServerStandIn server() throws IOException {
        if (server == null) {
            UPDATES.mkdirs();
            for (File published : UPDATES.listFiles())
                published.delete();
            server = new ServerStandIn(new File("target/generated-data/routing.zip"), UPDATES);
            server.start();
            AppConfig.apiSecureUrl = server.urlFor(AppConfig.apiSecureUrl);
            AppConfig.pointsUrl = server.urlFor(AppConfig.pointsUrl);
            AppConfig.locateUrl = server.urlFor(AppConfig.locateUrl);
            AppConfig.ttsUrl = server.urlFor(AppConfig.ttsUrl);
            AppConfig.mediaUrl = server.urlFor(AppConfig.mediaUrl);
            AppConfig.updateUrl = server.urlFor(AppConfig.updateUrl);
            AppConfig.portalUrl = server.urlFor(AppConfig.portalUrl);
            AppConfig.oneSignalUrl = server.urlFor(AppConfig.oneSignalUrl);
            AppConfig.pluginUrl = server.urlFor(AppConfig.pluginUrl);
            AppConfig.apiBaseUrl = server.urlFor(AppConfig.apiBaseUrl);
        }
        return server;
    }

    /**
     * Launches the app, with the server stand-in on loopback, and returns the screen it reaches. The first run stops at the tour, which
     * waits for the user; it is left with the back key, as the user would, and the tour opens
     * the main screen.
     */
    public static Activity startApp() throws InterruptedException, IOException {
        server();
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        Activity screen = follow(launch(launch));
        if (screen instanceof TourActivity) {
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            screen = follow(screen);
        }
        return screen;
    }

    /**
     * Starts the app as startApp does and returns its main screen, which it must reach.
     */
    public static MainActivity startMain() throws InterruptedException, IOException {
        Activity screen = startApp();
        if (!(screen instanceof MainActivity))
            throw new AssertionError("reached " + screen.getClass().getSimpleName());
        return (MainActivity) screen;
    }

    /**
     * Runs the main looper (and lets background tasks finish) while the screen starts others,
     * launching each started screen with its intent as the system would.
     */
    public static Activity follow(Activity screen) throws InterruptedException {
        while (true) {
            Intent next = null;
            for (long waited = 0; next == null && waited < SETTLE.toMillis(); waited += 100) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                awaitBackgroundWork();
                next = shadowOf(screen).getNextStartedActivity();
            }
            if (next == null)
                return screen;
            screen = launch(next);
        }
    }

    /**
     * Runs the main looper while the app's background work goes on (its AsyncTasks, requests and
     * own threads, as far as they run rather than wait), so that on a slow machine what it hands
     * back is handled before a test looks; at most a minute.
     */
    public static void awaitBackgroundWork() {
        try {
            for (long end = System.nanoTime() + PATIENCE.toNanos(); busy() && System.nanoTime() < end; ) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper for the given host time, in steps of 50 ms with the app's threads
     * running between them, then lets the background work finish.
     */
    public static void idle(long millis) {
        try {
            for (long t = 0; t < millis; t += 50) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        awaitBackgroundWork();
    }

    /**
     * Runs the main looper, while the app's background work goes on, until the condition holds;
     * fails after a minute.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.nanoTime() + PATIENCE.toNanos(); System.nanoTime() < end && !condition.call(); ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            awaitBackgroundWork();
        }
        if (!condition.call())
            throw new AssertionError("timed out");
    }

    /**
     * Lets the background work a test set off (sync runs, notifications) end within the test:
     * waits until the server stand-in has had no new request for a second.
     */
    public static void awaitQuietServer() throws Exception {
        int seen = -1;
        while (seen != server().getReceived().size()) {
            seen = server().getReceived().size();
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            awaitBackgroundWork();
        }
    }

    /**
     * The user turns location on and taps the my-location button on the map; the device then
     * gives a GPS fix at the place, which the app takes up.
     */
    public static void locate(Activity main, double longitude, double latitude) {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main.findViewById(R.id.gpsImageView).performClick();
        shadowOf(locations()).simulateLocation(fix(longitude, latitude, System.currentTimeMillis()));
        idle(100);
    }

    /**
     * The device's location service, which hands the GPS fixes to the apps that asked for them.
     */
    public static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A GPS fix at the place, 10 m accurate, taken at the given time (epoch milliseconds), which
     * is also its time since boot.
     */
    public static Location fix(double longitude, double latitude, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(longitude);
        fix.setLatitude(latitude);
        fix.setAccuracy(10);
        fix.setTime(time);
        fix.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(time));
        return fix;
    }

    /**
     * The user types the words into the search box and taps the row of the place with the name;
     * returns the sheet of its details that the main screen then shows.
     */
    public static Fragment findPlace(MainActivity main, String words, String name) throws Exception {
        main.findViewById(R.id.tvSearch).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        Activity search = Robolectric.buildActivity(InstantSearchActivity.class, request.intent).setup().get();
        ((EditText) search.findViewById(R.id.etSearchWord)).setText(words);
        ViewGroup rows = search.findViewById(R.id.llSearch);
        waitFor(() -> findText(rows, name) != null);
        tapText(rows, name);
        Fragment before = main.getBottomSheet().getInnerFragment();
        shadowOf(main).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        return awaitSheet(main, before, PointDetailFragment2.class);
    }

    /**
     * The user finds the place with the search box and taps the directions button of its sheet;
     * returns the intent of the routing screen the main screen starts.
     */
    public static Intent directionsTo(MainActivity main, String words, String place) throws Exception {
        View directions = findPlace(main, words, place).getView().findViewById(R.id.ibAction);
        waitFor(directions::hasOnClickListeners);
        directions.performClick();
        idle(100);
        Intent routing = shadowOf(main).getNextStartedActivity();
        if (!RoutingActivity.class.getName().equals(routing.getComponent().getClassName()))
            throw new AssertionError("started " + routing.getComponent());
        return routing;
    }

    /**
     * Waits until the main screen's sheet holds a new fragment of the class, other than the one
     * it held before, with its view, and returns it.
     */
    public static Fragment awaitSheet(MainActivity main, Fragment before, Class<? extends Fragment> type) throws Exception {
        waitFor(() -> {
            Fragment now = main.getBottomSheet().getInnerFragment();
            return now != before && type.isInstance(now) && now.getView() != null;
        });
        return main.getBottomSheet().getInnerFragment();
    }

    /**
     * On the other layers screen (opened from the right drawer's last row), the user searches
     * the layer by its name, switches it on and leaves the screen with its done button.
     */
    public static void pickLayer(LayersActivity screen, String name) throws Exception {
        ((EditText) screen.findViewById(R.id.etSearchWord)).setText(name);
        ViewGroup categories = screen.findViewById(R.id.llCategory);
        waitFor(() -> categories.getChildCount() == 1 && findText(categories, name) != null);
        tapText(categories, name);
        screen.findViewById(R.id.ibDone).performClick();
    }

    /**
     * Taps the view showing this text, or the nearest clickable view holding it.
     */
    public static void tapText(View root, String text) {
        idle(500);
        View view = findText(root, text);
        if (view == null)
            throw new AssertionError("no " + text);
        while (!view.isClickable())
            view = (View) view.getParent();
        view.performClick();
        idle(500);
    }

    /**
     * The list of one page of the search or nearby dialog the main screen shows.
     */
    public static RecyclerView searchPage(MainActivity main, Class<? extends Fragment> pageClass) {
        SearchDialogFragment dialog = (SearchDialogFragment) main.getSupportFragmentManager().findFragmentByTag("search");
        for (Fragment page : dialog.getChildFragmentManager().getFragments())
            if (pageClass.isInstance(page))
                return page.getView().findViewById(R.id.recyclerView);
        throw new AssertionError("no page " + pageClass.getSimpleName());
    }

    /**
     * The view of the main screen's left drawer (the account, contributions and app rows).
     */
    public static View leftDrawer(AppCompatActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.leftDrawer).getView();
    }

    /**
     * The view of the main screen's right drawer (the base maps, layers and settings).
     */
    public static View rightDrawer(AppCompatActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.rightDrawer).getView();
    }

    /**
     * A row of the list as laid out on a phone screen, or null.
     */
    public static View row(RecyclerView list, int index) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(index);
    }

    /**
     * The device has booted: the app's boot receiver schedules its services.
     */
    public static void boot() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fires the alarm that the boot scheduled for the service (booting first if none is set) and
     * runs the service it starts, with the intent the app gave the alarm, until the service has
     * handled the start and stopped itself.
     */
    public static void runScheduled(Class<? extends Service> service) throws Exception {
        if (alarmFor(service) == null)
            boot();
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(service);
        if (alarm == null)
            throw new AssertionError("no alarm starts " + service.getSimpleName());
        shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        Service running = Robolectric.buildService(service, lastStarted(service)).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(running).isStoppedBySelf());
    }

    /**
     * The intent the app last started the service with, which the system runs it with.
     */
    public static Intent lastStarted(Class<? extends Service> service) {
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        for (int i = started.size() - 1; i >= 0; i--) {
            if (service.getName().equals(started.get(i).getComponent().getClassName()))
                return started.get(i);
        }
        throw new AssertionError(service.getSimpleName() + " not started");
    }

    private static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<? extends Service> service) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (service.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                return alarm;
        }
        return null;
    }

    /**
     * One run of the app's sync, as its alarm starts it: queued jobs, server commands and data
     * packs. Waits until the chain has ended with the validation cursors it sends last.
     */
    public static void sync() throws Exception {
        int runs = server().getReceived("/ZurichMobileV7/playerValidateAndNotKnow").size();
        runScheduled(JobSendingService.class);
        waitFor(() -> server().getReceived("/ZurichMobileV7/playerValidateAndNotKnow").size() > runs);
        idle(1000);
    }

    /**
     * The fields of the requests the server stand-in received on paths starting so, oldest
     * first.
     */
    public static List<Map<String, String>> requests(String path) throws IOException {
        List<Map<String, String>> list = new ArrayList<>();
        for (ServerStandIn.Received r : server().getReceived()) {
            if (r.path.startsWith(path))
                list.add(r.params);
        }
        return list;
    }

    /**
     * The fields of the last request received on the path.
     */
    public static Map<String, String> last(String path) throws IOException {
        List<Map<String, String>> received = requests(path);
        if (received.isEmpty())
            throw new AssertionError("nothing sent to " + path);
        return received.get(received.size() - 1);
    }

    /**
     * Waits for a request on the path with the field's value, and returns its fields.
     */
    public static Map<String, String> awaitRequest(String path, String field, String value) throws Exception {
        Predicate<Map<String, String>> match = r -> value.equals(r.get(field));
        waitFor(() -> requests(path).stream().anyMatch(match));
        return requests(path).stream().filter(match).findFirst().get();
    }

    /**
     * One of the app's SharedPreferences files, as the app reads it.
     */
    public static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The first value the query of the app's database gives, or 0.
     */
    public static int intOf(String sql, String... params) throws Exception {
        PreparedStatement query = ApiFactory.openDatabase(RuntimeEnvironment.getApplication()).prepareStatement(sql);
        for (int i = 0; i < params.length; i++)
            query.setString(i + 1, params[i]);
        ResultSet rs = query.executeQuery();
        return rs.next() ? rs.getInt(1) : 0;
    }

    /**
     * Form fields, in order, from name and value pairs.
     */
    public static Map<String, String> form(String... fields) {
        Map<String, String> form = new LinkedHashMap<>();
        for (int i = 0; i < fields.length; i += 2)
            form.put(fields[i], fields[i + 1]);
        return form;
    }

    /**
     * Turns a switch of the settings screen as the user does: the gear in the right drawer opens
     * the screen, the switch is tapped and the back key leaves the screen.
     */
    public static void switchSetting(AppCompatActivity main, int switchId) {
        rightDrawer(main).findViewById(R.id.ibSetting).performClick();
        Activity settings = launchNext(main);
        settings.findViewById(switchId).performClick();
        settings.onBackPressed();
    }

    /**
     * Whether a thread of the app (not a daemon, not the server stand-in's dispatcher, which
     * always polls) is running or blocked rather than waiting.
     */
    private static boolean busy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            Thread.State state = thread.getState();
            if (thread != Thread.currentThread() && !thread.isDaemon() && !"HTTP-Dispatcher".equals(thread.getName())
                    && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED))
                return true;
        }
        return false;
    }

    /**
     * Launches the screen the given one started last, with its intent, as the system would.
     */
    public static Activity launchNext(Activity from) {
        idle(500);
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null)
            throw new AssertionError("no screen started from " + from.getClass().getSimpleName());
        return launch(next);
    }

    /**
     * The first view under this one that shows the text, or null.
     */
    public static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * A call to the servers' API through the app's client, as another device or session with its
     * token; returns the answer's "res", whose error must be 0.
     */
    public static JSONObject api(String token, String method, String... fields) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV7");
        params.put("method", method);
        params.put("uuid", token);
        params.put("resName", "res");
        for (int i = 0; i < fields.length; i += 2)
            params.put(fields[i], fields[i + 1]);
        final JSONObject[] response = new JSONObject[1];
        final CountDownLatch done = new CountDownLatch(1);
        ApiClient.requestJson(params, r -> {
            response[0] = r;
            done.countDown();
        }, e -> done.countDown());
        if (!done.await(10, TimeUnit.SECONDS) || response[0] == null)
            throw new AssertionError("no answer to " + method);
        JSONObject res = response[0].getJSONObject("res");
        if (res.getInt("error") != 0)
            throw new AssertionError(res.toString());
        return res;
    }

    /**
     * The user taps the map's offline sign, which pings the server; the system runs the ping
     * service it starts, which stores the server's answer.
     */
    public static void goOnline(MainActivity main) throws Exception {
        main.findViewById(R.id.pingImageView).performClick();
        Robolectric.buildIntentService(PingService.class, shadowOf(main.getApplication()).getNextStartedService()).create().handleIntent();
        waitFor(() -> AppHelper.isOnline(main));
    }

    /**
     * The user types the name into the registration dialog the app shows and submits it.
     */
    public static void register(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etName)).setText(name);
        dialog.findViewById(R.id.tvSubmit).performClick();
        idle(1000);
    }

    /**
     * Logs in from the drawer header: the login screen opens the portal page, the user signs up
     * on it (or in, where the email has an account) with the password "secret", and the answer
     * page hands the new session to the app through JSInterface.setToken, as its script does (the
     * host's WebView runs no script). Returns the session once the login screen has closed.
     */
    public static String logIn(MainActivity main, String name, String email) throws Exception {
        leftDrawer(main).findViewById(R.id.flHeader).performClick();
        LoginActivity login = (LoginActivity) launchNext(main);
        ShadowWebView web = shadowOf((WebView) login.findViewById(R.id.wvMain));
        String page = http("GET", web.getLastLoadedUrl(), web.getLastAdditionalHttpHeaders(), null);
        LoginActivity.JavaScriptInterface js = (LoginActivity.JavaScriptInterface) web.getJavascriptInterface("JSInterface");
        String title = match(page, "<title>([^<]*)</title>");
        onBridge(() -> js.setTitle(title));
        Map<String, String> form = form();
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"(\\w+)\"(?: value=\"([^\"]*)\")?").matcher(page);
        while (hidden.find())
            form.put(hidden.group(1), hidden.group(2) == null ? "" : hidden.group(2));
        form.put("name", name);
        form.put("email", email);
        form.put("password", "secret");
        String answer = http("POST", web.getLastLoadedUrl().replaceAll("\\?.*", ""), null, form);
        String session = match(answer, "JSInterface\\.setToken\\('([^']*)'\\)");
        onBridge(() -> js.setToken(session));
        waitFor(() -> name.equals(prefs("NESHAN").getString("full_name", null)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        awaitBackgroundWork();
        if (!login.isFinishing())
            throw new AssertionError("the login screen stays");
        return session;
    }

    /**
     * Runs a call of the page's script: the WebView calls the interface on its own thread.
     */
    public static void onBridge(Runnable call) throws InterruptedException {
        Thread bridge = new Thread(call);
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        awaitBackgroundWork();
    }

    /**
     * An HTTP request as a browser or another device sends it, with the form fields URL-encoded;
     * returns the answer's body.
     */
    public static String http(String method, String url, Map<String, String> headers, Map<String, String> form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (headers != null)
            headers.forEach(connection::setRequestProperty);
        if (form != null) {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> field : form.entrySet())
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    private static String match(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        if (!m.find())
            throw new AssertionError("no " + regex + " in " + text);
        return m.group(1);
    }

    private static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> screenClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("Screen " + screenClass.getSimpleName());
            return Robolectric.buildActivity(screenClass, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no screen " + intent.getComponent(), e);
        }
    }

    /**
     * The app's Application on a device that has an Android ID, a media store and an
     * accelerometer, as every device does; the app reads the ID when it starts, to name the device
     * to its servers until the user logs in. Robolectric's device has none of them until the host
     * gives it them.
     */
    public static class Device extends NeshanApplication {
        @Override
        public void onCreate() {
            // The last test's background work ends first, as the process it ran in would end.
            try {
                for (long end = System.nanoTime() + PATIENCE.toNanos(); busy() && System.nanoTime() < end; )
                    Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            newProcess();
            // A crash on a background thread ends a device's app process, which here is the host's
            // own: the crash reporter hands it on to this handler instead, which prints it.
            if (Thread.getDefaultUncaughtExceptionHandler() == null)
                Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crash.printStackTrace());
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5f1d3c2b9a8e7d60");
            // Like every phone, it has an accelerometer.
            shadowOf((SensorManager) getSystemService(SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
            Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
            super.onCreate();
        }

        /**
         * Robolectric gives each test a new Application but keeps the app's classes, so the
         * app's process-wide singletons would still hold the last test's Application, data
         * directory and state; they are dropped, as a new process starts without them. Retrofit
         * hands its answers to the main thread on Android, which it knows by the VM's name, so
         * it is shown the device's name while it first looks.
         */
        private static void newProcess() {
            try {
                for (Class<?> type : new Class<?>[]{LocalDatabase.class, JobManager.class, PackManager.class,
                        CommandManager.class, UserProfile.class, OdMatrixStorage.class, NotificationStore.class,
                        WhereIsStore.class, SearchHistory.class}) {
                    Field instance = type.getDeclaredField("instance");
                    instance.setAccessible(true);
                    instance.set(null, null);
                }
                // The navigation's location source and compass hold the last test's device.
                for (String name : new String[]{"locationProvider", "orientationSensor", "lastLocation"}) {
                    Field field = NavigationManager.class.getDeclaredField(name);
                    field.setAccessible(true);
                    field.set(NavigationManager.INSTANCE, null);
                }
                String vm = System.getProperty("java.vm.name");
                System.setProperty("java.vm.name", "Dalvik");
                Class.forName("retrofit2.Platform", true, Device.class.getClassLoader());
                System.setProperty("java.vm.name", vm);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            LayerController.clearInstance();
            LocationTracker.reset();
            NavigationManager.INSTANCE.setActive(false);
        }
    }

    /**
     * The device's media store, as far as Android asks it for a file's content URI (when a photo
     * picker with the camera starts): each file it is given to scan gets an id in it.
     */
    public static final class MediaScanner extends ContentProvider {
        private final List<String> files = new ArrayList<>();

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            if (!"scan_file".equals(method))
                return null;
            if (!files.contains(path))
                files.add(path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, MediaStore.Files.getContentUri("external", files.indexOf(path) + 1));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
