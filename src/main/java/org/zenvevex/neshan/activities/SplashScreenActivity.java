/*
 * Shows the splash screen and decides where the app goes next. onCreate reads and clears the
 * first-run flag and checks the stored database and map version numbers. When none of them calls
 * for work, it waits briefly and opens the main screen. Otherwise DatabaseCheckTask copies default
 * assets and runs a test query off the UI thread. onPostExecute then either shows an error dialog
 * or, after a delay, opens the tour or the home screen, using the isFirstTime value that onCreate
 * stored.
 */
package org.zenvevex.neshan.activities;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;

import org.acra.ACRA;
import org.zenvevex.neshan.helper.MapLayers;
import org.zenvevex.neshan.helpers.ActivityNavigator;
import org.zenvevex.neshan.tools.api.ApiFactory;
import org.zenvevex.neshan.traffic.shiraz.R;

public class SplashScreenActivity extends AppCompatActivity {
    private boolean isFirstTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));
        TextView tv1 = (TextView) findViewById(R.id.tv1);
        tv1.setTypeface(tf);
        TextView tv2 = (TextView) findViewById(R.id.tv2);
        tv2.setTypeface(tf);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        // readFirstTimeFlag stores false at once, before the database check runs, so a first
        // launch that ends in the error dialog is not seen as a first launch the next time.
        isFirstTime = readFirstTimeFlag();
        // All three checks must pass for the fast path. A first launch, a stored database version
        // below 308 or a map version below 1 each sends control to DatabaseCheckTask instead.
        if (!isFirstTime && !needsDatabaseUpdate() && !needsMapUpdate()) {
            findViewById(R.id.llFL).setVisibility(View.GONE);
            // A launch with an "action" extra waits 500 ms instead of 1500 ms before moving on.
            final boolean isLaunchedByAction = getIntent().hasExtra("action");

            new Handler().postDelayed(new Runnable() {
                @Override

                public void run() {
                    ActivityNavigator.openMain(SplashScreenActivity.this, getIntent());
                    finish();
                }
            }, isLaunchedByAction ? 500 : 1500);
        } else {
            // The asset copy and the database query run in the background, so llFL stays visible
            // until onPostExecute hides it or shows the error.
            new DatabaseCheckTask().execute();
        }
    }

    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenActivity.this);
        builder.setTitle(getResources().getString(R.string.error));
        String path = getApplicationInfo().dataDir + "/databases";

        // With less than 40 MB free in the app's databases directory, the failure is reported as a
        // disk space problem; otherwise it is reported as a database open failure.
        if (getFreeDiskSpaceMb(new File(path)) < 40)
            builder.setMessage(getResources().getString(R.string.error_disk_size));
        else
            builder.setMessage(getResources().getString(R.string.error_open_database));
        // The button and a cancel, such as back, both finish the activity, so this launch ends at
        // the dialog.
        builder.setPositiveButton(R.string.cancel
                , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Get free disk size
     *
     * @param directory directory to get free disk size
     * @return free disk size in MB
     */
    public static float getFreeDiskSpaceMb(File directory) {
        // The result is available blocks times block size, in MB. For example, 10240 blocks of
        // 4096 bytes give 41,943,040 bytes, and dividing by 1,048,576 gives 40.0 MB.
        final StatFs fs = new StatFs(directory.getPath());
        long availableBytes;
        // The long getters exist from API 18. Older levels use the int getters, and the cast to
        // long makes the multiplication run in long so that large volumes do not overflow int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            availableBytes = getAvailableBytes(fs);
        else
            availableBytes = (long) fs.getBlockSize() * fs.getAvailableBlocks();
        return availableBytes / (1024.0f * 1024);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static long getAvailableBytes(final StatFs fs) {
        return fs.getBlockSizeLong() * fs.getAvailableBlocksLong();
    }

    /**
     * ACRA 4.6.2 has no isInitialised(): its error reporter is there only after ACRA.init.
     */
    private static boolean isAcraInitialised() {
        try {
            return ACRA.getErrorReporter() != null;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    class DatabaseCheckTask extends AsyncTask<Void, Void, Void> {
        boolean hasError = false;

        @Override

        protected Void doInBackground(Void... params) {
            try {

                MapLayers.copyDefaultAssets(getBaseContext());
                Connection conn = ApiFactory.openDatabase(getBaseContext());
                java.sql.Statement stmt = conn.createStatement();
                // A constant query checks the connection from end to end. No row, or any value
                // other than 13, counts as a failure.
                ResultSet rs = stmt.executeQuery("select 13");
                if (rs.next()) {
                    int result = rs.getInt(1);
                    if (result != 13)
                        hasError = true;

                } else
                    hasError = true;
            } catch (Exception e) {
                if (isAcraInitialised()) {
                    SharedPreferences reportPref = getSharedPreferences("BUG_REPORT", MODE_PRIVATE);
                    // The "send" flag is set before reporting and is not cleared here, so only one
                    // exception is sent while the preference stays set. Later failures are only
                    // printed.
                    if (!reportPref.getBoolean("send", false)) {
                        reportPref.edit().putBoolean("send", true).apply();
                        ACRA.getErrorReporter().handleException(e);
                    }
                }
                e.printStackTrace();
                hasError = true;
            }
            return null;
        }

        @Override

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (hasError) {
                showErrorDialog();
            } else {
                findViewById(R.id.llFL).setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (isFirstTime)
                            ActivityNavigator.openTour(SplashScreenActivity.this, true);
                        else
                            ActivityNavigator.openHome(SplashScreenActivity.this);
                        finish();
                    }

                }, 1500);
            }
        }
    }

    private boolean readFirstTimeFlag() {
        SharedPreferences appPreference = getSharedPreferences("FIRST_TIME", MODE_PRIVATE);
        SharedPreferences cachePref = getSharedPreferences("CACHE", MODE_PRIVATE);
        // The firstTime key in FIRST_TIME wins when present. Otherwise the FIRST_TIME key in CACHE
        // is used, and the result is true when neither key exists.
        boolean isFirstTime = appPreference.getBoolean("firstTime", cachePref.getBoolean("FIRST_TIME", true));
        if (isFirstTime) {
            SharedPreferences.Editor editor = appPreference.edit();
            editor.putBoolean("firstTime", false);
            editor.apply();
        }
        return isFirstTime;
    }

    public boolean needsDatabaseUpdate() {
        SharedPreferences pref = getSharedPreferences("DATABASE", MODE_PRIVATE);
        int dbVersion = pref.getInt("h2dbVersion", 0);
        // A missing key reads as 0, so an install that never stored a version needs an update. A
        // stored 307 needs one; 308 does not.
        return dbVersion < 308;
    }

    protected boolean needsMapUpdate() {
        SharedPreferences pref = getSharedPreferences("MAP", MODE_PRIVATE);
        int mapVersion = pref.getInt("mapFileVersion", 0);
        return mapVersion < 1;
    }

}
