/*
 * Queues a vote on whether a point is valid, using the parameter-map request path. It stores the
 * server id, the verdict, the creation time and the connectivity flag as space-separated text. For
 * example, id 42, valid and online gives "42 true <date> <time> 1". The job is removed after
 * success or after errors -2 to -6.
 */
package org.zenvevex.neshan.zurich.job;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

import org.zenvevex.neshan.zurich.database.PointStore;

public class ValidateJob extends Job {
    private int pointId;
    private boolean isValid;
    private String validationDatetime;

    public ValidateJob(Context context, int id, int pointId, boolean isValid) {
        super(context, id);
        try {
            // If the lookup throws, pointId stays 0 and 0 is sent.
            this.pointId = new PointStore(context).getServerId(pointId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.isValid = isValid;
        // The timestamp is taken when the vote is made, so a job sent later still carries that
        // time. When the job is rebuilt, deserialize replaces it with the stored value.
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        validationDatetime = sdf.format(date);

    }

    @Override
    public String serialize() {
        return String.format(Locale.US, "%d %s %s %d",
                pointId,
                isValid,
                validationDatetime,
                isOnline);
    }

    @Override
    public void deserialize(String s) {
        Scanner scanner = new Scanner(s);
        pointId = scanner.nextInt();
        isValid = scanner.nextBoolean();
        // The datetime is read as two tokens because the format puts a space between date and
        // time.
        validationDatetime = scanner.next() + " " + scanner.next();
        // Text with no trailing flag gives -1, which is then sent as "-1".
        if (scanner.hasNext()) {
            isOnline = scanner.nextInt();
        } else {
            isOnline = -1;
        }
    }

    @Override
    public Map<String, String> buildParams(int index) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV7");
        params.put("method", "validatePoint");
        params.put("pointId", String.valueOf(pointId));
        params.put("isValid", isValid ? "1" : "0");
        params.put("validation_datetime", validationDatetime);
        params.put("isOnline", String.valueOf(isOnline));
        addCommonParams(params, index);

        return params;
    }

    @Override
    public boolean onSuccess(JSONObject object) {
        return true;
    }

    @Override
    public boolean handleError(int errorCode, JSONObject response) {
        // Codes -2 through -6 end the job like success. -1 and any other code keep it for retry.
        if (errorCode == -2 || errorCode == -3 || errorCode == -4 || errorCode == -5 || errorCode == -6) {
            return true;
        }
        return super.handleError(errorCode, response);
    }


}
