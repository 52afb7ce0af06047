/*
 * When the device has a network connection, a new thread runs pending jobs, then fetches commands,
 * then fetches packs, one after another. Each step catches any Throwable on its own, so a failure
 * in one step still lets the later steps run. Without a connection the intent does nothing.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Intent;

import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.zurich.command.CommandManager;
import org.zenvevex.neshan.zurich.job.JobManager;
import org.zenvevex.neshan.zurich.packs.PackManager;

public class JobSendingService extends IntentService {

    public JobSendingService() {
        super("JobSendingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        sendPendingData();
    }

    private void sendPendingData() {
        if (AppHelper.isNetworkConnected(this)) {

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JobManager.getInstance(JobSendingService.this).runPendingJobs();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    try {
                        CommandManager.getInstance(JobSendingService.this).fetchCommands();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    try {
                        PackManager.getInstance(JobSendingService.this).fetchPacks();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            });
            // onHandleIntent returns right after the start, so the service does not wait for these
            // calls. A later intent can start a second thread alongside this one.
            thread.start();
        }
    }
}
