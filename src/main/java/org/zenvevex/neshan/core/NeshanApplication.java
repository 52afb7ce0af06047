package org.zenvevex.neshan.core;

import android.app.Application;

import com.onesignal.OneSignal;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.tools.c.ApiClient;

/**
 * The application object. It sets up crash reporting and push, names the device to ApiClient and
 * serves as a Context to classes that have none of their own.
 * <p>
 * The annotation gives ACRA neither formUri nor mailTo, so it keeps its reports and has no sender
 * that sends them anywhere.
 */
@ReportsCrashes
public class NeshanApplication extends Application {

    /**
     * Global database lock: readers and writers that must not interleave synchronize on it.
     */
    public static final Object lock = new Object();

    private static NeshanApplication instance;

    /**
     * Null until onCreate has run.
     */
    public static NeshanApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ACRA.init(this);
        OneSignal.startInit(this).init();
        // Every ApiClient request carries this in its "uuid" header. It is the same device-scoped
        // identifier the requests send as their uuid parameter: the login token, or the Android
        // ID until a login token is saved.
        ApiClient.uuid = AppHelper.getLoginToken(this);
    }
}
