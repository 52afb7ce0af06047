/*
 * Opens the database through ApiFactory and executes the statement "SHUTDOWN COMPACT" on it; any
 * exception, including one from opening, is only printed.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Intent;

import org.zenvevex.neshan.tools.api.ApiFactory;

public class ImproveDataBaseService extends IntentService {

    public ImproveDataBaseService() {
        super("ImproveDataBase");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            ApiFactory.openDatabase(getBaseContext()).prepareStatement("SHUTDOWN COMPACT").execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
