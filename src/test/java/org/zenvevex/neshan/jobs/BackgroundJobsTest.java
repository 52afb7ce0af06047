package org.zenvevex.neshan.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.zenvevex.neshan.Start;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.map.LayerResources;
import org.zenvevex.neshan.notification.NeshanNotificationService;
import org.zenvevex.neshan.odmatrix.ODLocationService;
import org.zenvevex.neshan.services.AutoUpdateService;
import org.zenvevex.neshan.services.ImproveDataBaseService;
import org.zenvevex.neshan.services.JobSendingService;
import org.zenvevex.neshan.services.UserInfoService;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;
import org.zenvevex.stubserver.ServerStandIn;

/**
 * Background jobs: boot scheduling, the online check, the device report, database
 * compaction and self-update, each run by the trigger the app gives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.Device.class)
public class BackgroundJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Boot schedules the four services at their intervals and starts the location logger.
     */
    @Test
    public void bootSchedulesTheServices() {
        Start.boot();
        Map<String, Long> intervals = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            intervals.put(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName(), alarm.interval);
        assertEquals(3600000L, (long) intervals.get(JobSendingService.class.getName()));
        assertEquals(24 * 3600000L, (long) intervals.get(UserInfoService.class.getName()));
        assertEquals(7 * 3600000L, (long) intervals.get(ImproveDataBaseService.class.getName()));
        assertEquals(7 * 3600000L, (long) intervals.get(AutoUpdateService.class.getName()));
        assertEquals(ODLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * The daily alarm reports the device to the server.
     */
    @Test
    public void dailyAlarmReportsTheDevice() throws Exception {
        ServerStandIn server = Start.server();
        int before = server.getReceived("/NativeV4/getInfo").size();
        Start.runScheduled(UserInfoService.class);
        Start.waitFor(() -> server.getReceived("/NativeV4/getInfo").size() > before);
        Map<String, String> report = server.getReceived("/NativeV4/getInfo").get(before);
        assertEquals("5f1d3c2b9a8e7d60", report.get("uuid"));
        assertEquals(Build.MODEL, report.get("model"));
        assertEquals("15", report.get("version"));
        assertEquals("false", report.get("is_active"));
    }

    /**
     * A lost connection marks the app offline and shows the map's offline sign; a regained one
     * pings the server, which marks it online and hides the sign.
     */
    @Test
    public void connectivityChangesTheOnlineState() throws Exception {
        MainActivity main = Start.startMain();
        View sign = main.findViewById(R.id.pingImageView);
        setConnected(ConnectivityManager.TYPE_MOBILE, false);
        setConnected(ConnectivityManager.TYPE_WIFI, false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("offline", Start.prefs("NESHAN").getString("ping_state", null));
        Start.waitFor(() -> sign.getVisibility() == View.VISIBLE);

        setConnected(ConnectivityManager.TYPE_WIFI, true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Start.waitFor(() -> "online".equals(Start.prefs("NESHAN").getString("ping_state", null)));
        Start.waitFor(() -> sign.getVisibility() == View.INVISIBLE);
    }

    private void setConnected(int type, boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /**
     * The compaction alarm gives back the space deleted data left in the database file, which
     * still answers afterwards.
     */
    @Test
    public void compactionAlarmShrinksTheDatabase() throws Exception {
        // The installed app's database (extracted on first use), after writes since deleted. A
        // device of its own, so the server stand-in has no places of this run to sync into it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-compaction");
        Connection connection = ApiFactory.openDatabase(app);
        File db = new File(app.getApplicationInfo().dataDir, "databases/shiraz.mv.db");
        connection.createStatement().execute("CREATE TABLE SPENT AS SELECT X, SECURE_RAND(1000) AS PAD FROM SYSTEM_RANGE(1, 5000)");
        connection.createStatement().execute("CHECKPOINT SYNC");
        connection.createStatement().execute("DROP TABLE SPENT");
        connection.createStatement().execute("CHECKPOINT SYNC");
        long used = db.length();
        Start.runScheduled(ImproveDataBaseService.class);
        assertTrue(db.length() < used);
        assertNotNull(LayerResources.getPoiById(app, 7));
    }

    /**
     * The update alarm fetches a newer version's APK, checks it, stores it and notifies; the
     * notification's action installs it through the app's file provider.
     */
    @Test
    public void updateAlarmDownloadsTheApkAndItsNotificationInstallsIt() throws Exception {
        // The app's maker publishes version 16 on the update server.
        Start.server();
        Files.write(new File(Start.UPDATES, "shiraz-16.apk").toPath(), "new version".getBytes());
        Start.runScheduled(AutoUpdateService.class);
        Start.waitFor(() -> Start.prefs("UPDATE").getInt("version", 0) == 16);
        File apk = new File(Start.prefs("UPDATE").getString("address", null));
        assertEquals("new version", new String(Files.readAllBytes(apk.toPath())));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Start.waitFor(() -> shadowOf(notifications).getNotification(16) != null);
        Notification notification = shadowOf(notifications).getNotification(16);
        Intent install = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(NeshanNotificationService.class, install).create().startCommand(0, 1);
        Start.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(app.getPackageName() + ".provider", installer.getData().getAuthority());
    }

    /**
     * The service keeps running between two update alarms: the second check still asks the
     * update server and finds the version published since the first.
     */
    @Test
    public void secondUpdateAlarmOnTheRunningServiceFindsTheNewVersion() throws Exception {
        Start.server();
        Start.runScheduled(AutoUpdateService.class);
        ServiceController<AutoUpdateService> service = Robolectric.buildService(AutoUpdateService.class, Start.lastStarted(AutoUpdateService.class)).create();
        service.startCommand(0, 1);
        Start.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        Start.awaitBackgroundWork();
        assertEquals(0, Start.prefs("UPDATE").getInt("version", 0));

        Files.write(new File(Start.UPDATES, "shiraz-16.apk").toPath(), "new version".getBytes());
        service.startCommand(0, 2);
        Start.waitFor(() -> Start.prefs("UPDATE").getInt("version", 0) == 16);
    }

}
