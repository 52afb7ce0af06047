/*
 * After the device boots, schedules four background services, each with its own flag and interval,
 * and starts the location service, so periodic work resumes without the app being opened.
 */
package org.zenvevex.neshan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.zenvevex.neshan.helpers.ActivityNavigator;
import org.zenvevex.neshan.odmatrix.ODLocationService;
import org.zenvevex.neshan.services.AutoUpdateService;
import org.zenvevex.neshan.services.ImproveDataBaseService;
import org.zenvevex.neshan.services.JobSendingService;
import org.zenvevex.neshan.services.UserInfoService;

public class DeviceBootReceiver extends  BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        // Intervals are 3600000 times 1, 24, 7 and 7; the boolean passed to scheduleService is
        // false for the first two services and true for the last two.
        ActivityNavigator.scheduleService(context, JobSendingService.class, false, 3600000);
        ActivityNavigator.scheduleService(context, UserInfoService.class, false, 24 * 3600000);
        ActivityNavigator.scheduleService(context, ImproveDataBaseService.class, true, 7 * 3600000);
        ActivityNavigator.scheduleService(context, AutoUpdateService.class, true, 7 * 3600000);
        ODLocationService.start(context);
    }
}
