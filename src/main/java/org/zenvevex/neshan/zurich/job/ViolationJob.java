/*
 * Queues a violation code check on the parameter-map request path. The code and the connectivity
 * flag are stored as two numbers, e.g. code 7 while online gives "7 1". Text without the flag
 * reads back with -1. Only error 0 removes the row, because handleError keeps the default false.
 */
package org.zenvevex.neshan.zurich.job;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class ViolationJob extends Job {

    private int violationCode;

    public ViolationJob(Context context, int id, int violationCode) {
        super(context, id);
        this.violationCode = violationCode;
    }

    @Override
    public String serialize() {
        return String.format(Locale.US, "%d %d",
                violationCode, isOnline);
    }

    @Override
    public void deserialize(String s) {

        Scanner scanner = new Scanner(s);
        violationCode = scanner.nextInt();
        // Text written without the flag leaves only the code, so isOnline becomes -1 and is sent
        // that way.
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
        params.put("method", "check_violation");
        params.put("violation_code", violationCode + "");
        params.put("isOnline", String.valueOf(isOnline));
        addCommonParams(params, index);

        return params;
    }

    @Override
    public boolean onSuccess(JSONObject object) {
        return true;
    }

    /**
     * Every nonzero error code returns false, so the row stays and is sent again on the next run.
     */
    @Override
    public boolean handleError(int errorCode, JSONObject response) {

        return super.handleError(errorCode, response);
    }


}
