package org.zenvevex.neshan.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zenvevex.neshan.Start;
import org.zenvevex.neshan.activities.DebugActivity;
import org.zenvevex.neshan.activities.MainActivity;
import org.zenvevex.neshan.activities.ShareAppActivity;
import org.zenvevex.neshan.activities.drawers.AboutActivity;
import org.zenvevex.neshan.activities.drawers.ContactUsActivity;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.fragments.drawers.RightDrawerFragment2;
import org.zenvevex.neshan.map.LayerResources;
import org.zenvevex.neshan.traffic.shiraz.R;

/**
 * Settings and the debug screen, sharing, rating and contact, what's new and
 * about, run from the main screen as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.Device.class)
public class SettingsJobsTest {

    private MainActivity main;

    /**
     * The unlock and the id display last as long as the process; the next test starts without.
     */
    @After
    public void forgetDebug() {
        RightDrawerFragment2.debugUnlocked = false;
        LayerResources.showIds = false;
    }

    private void startApp() throws Exception {
        main = Start.startMain();
    }

    /**
     * The gear opens the settings; the traffic refresh time and a confirmed over-zoom are stored,
     * and the main screen, given the result, lets the map zoom past the base map's maximum. There,
     * at street level, two rounds of five taps on the drawer title unlock the debug settings,
     * which a long press of the gear opens; the debug screen backs the database up and adds the
     * server ids to the places' descriptions.
     */
    @Test
    public void settingsStoreChoicesAndUnlockTheDebugScreen() throws Exception {
        startApp();
        Start.rightDrawer(main).findViewById(R.id.ibSetting).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(5000, started.requestCode);
        Activity settings = launch(SettingsActivity.class, started.intent);
        settings.findViewById(R.id.timeRadioButton3).performClick();
        // Offered because the base map can zoom further than its maximum.
        assertTrue(settings.findViewById(R.id.overZoomSwitch).isShown());
        settings.findViewById(R.id.overZoomSwitch).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, Start.prefs("SETTINGS").getInt("TRAFFIC_REFRESH_TIME", -1));
        assertTrue(Start.prefs("SETTINGS").getBoolean("MAP_OVER_ZOOM", false));

        shadowOf(main).receiveResult(started.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        main.getMapView().setZoom(19, 0);
        assertEquals(19, main.getMapView().getZoom(), 0);

        View drawer = Start.rightDrawer(main);
        for (int round = 0; round < 2; round++) {
            for (int tap = 0; tap < 5; tap++)
                drawer.findViewById(R.id.tvTitle).performClick();
            // The taps are timed by the wall clock: a pause of over a second ends a round.
            Thread.sleep(1100);
        }
        assertEquals("OK!", ShadowToast.getTextOfLatestToast());
        main.getMapView().setZoom(12, 0);
        assertTrue(drawer.findViewById(R.id.ibSetting).performLongClick());
        Activity unlocked = launch(SettingsActivity.class, shadowOf(main).getNextStartedActivity());
        assertTrue(unlocked.findViewById(R.id.showDebug).isShown());
        unlocked.findViewById(R.id.showDebug).performClick();

        Activity debug = launch(DebugActivity.class, shadowOf(unlocked).getNextStartedActivity());
        debug.findViewById(R.id.btnBackupDb).performClick();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "db-backup.zip").length() > 0);
        debug.findViewById(R.id.serverIdSwitch).performClick();
        assertTrue(LayerResources.getPoiById(main, 7).getDescription().endsWith("100007"));
    }

    @Test
    public void shareRowSharesTheApp() throws Exception {
        startApp();
        Start.leftDrawer(main).findViewById(R.id.tvShare).performClick();
        assertTrue(sharedText(shadowOf(main).getNextStartedActivity()).contains(main.getPackageName()));
    }

    /**
     * Leaving the app offers the share screen; sharing from it shares the app and stops the
     * offer.
     */
    @Test
    public void leavingOffersTheShareScreenUntilTaken() throws Exception {
        startApp();
        main.onBackPressed();
        Activity share = launch(ShareAppActivity.class, shadowOf(main).getNextStartedActivity());
        share.findViewById(R.id.tvShareApp).performClick();
        assertTrue(sharedText(shadowOf(share).getNextStartedActivity()).contains(main.getPackageName()));
        assertTrue(Start.prefs("NESHAN").getBoolean("shareActivity_dont_show", false));
    }

    /**
     * The share screen's message opens the contact form, which refuses an empty message and
     * hands a written one to the apps that send text.
     */
    @Test
    public void contactFormHandsTheMessageOn() throws Exception {
        startApp();
        main.onBackPressed();
        Activity share = launch(ShareAppActivity.class, shadowOf(main).getNextStartedActivity());
        share.findViewById(R.id.tvSendMessage).performClick();
        Activity contact = launch(ContactUsActivity.class, shadowOf(share).getNextStartedActivity());
        contact.findViewById(R.id.tvSend).performClick();
        assertEquals(contact.getString(R.string.contact_us_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) contact.findViewById(R.id.etMessage)).setText("My street is missing");
        contact.findViewById(R.id.tvSend).performClick();
        assertEquals("My street is missing", sharedText(shadowOf(contact).getNextStartedActivity()));
    }

    @Test
    public void whatsNewRowShowsTheReleaseNotes() throws Exception {
        startApp();
        Start.leftDrawer(main).findViewById(R.id.tvWhatsNow).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // whatsNew.json: version 15 with five rows, under its header row.
        assertEquals(6, ((ListView) dialog.findViewById(R.id.lvWhatsNew)).getAdapter().getCount());
    }

    /**
     * The about screen, from its drawer row (which the drawer keeps hidden), opens on the app's
     * page, with its name and version; the contact page opens the contact form.
     */
    @Test
    public void aboutShowsTheAppAndOpensContact() throws Exception {
        startApp();
        Start.leftDrawer(main).findViewById(R.id.tvInfo).performClick();
        AboutActivity about = launch(AboutActivity.class, shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        String appText = ((TextView) aboutPage(about, 1).findViewById(R.id.tvText)).getText().toString();
        assertTrue(appText, appText.contains("City Map") && appText.contains("1.0"));
        aboutPage(about, 0).findViewById(R.id.btnContact).performClick();
        assertEquals(ContactUsActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    private static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private View aboutPage(AboutActivity about, int page) {
        for (Fragment fragment : about.getSupportFragmentManager().getFragments())
            if (fragment.getArguments() != null && fragment.getArguments().getInt("page") == page)
                return fragment.getView();
        throw new AssertionError("no page " + page);
    }

    private static String sharedText(Intent chooser) {
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

}
