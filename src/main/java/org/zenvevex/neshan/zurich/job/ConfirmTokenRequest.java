/*
 * Job that asks the server's confirmToken method to accept a new login token. On success it stores
 * that token locally, fetches the profile and starts a point sync. The token string itself is the
 * whole serialized form.
 */
package org.zenvevex.neshan.zurich.job;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.zenvevex.neshan.helpers.AppHelper;
import org.zenvevex.neshan.zurich.PointSync;
import org.zenvevex.neshan.zurich.session.ProfileRequest;

public class ConfirmTokenRequest extends Job {
    private String token = "";
    /**
     * This copy of the context passed to the base constructor is the one onSuccess uses.
     */
    private Context context;

    public ConfirmTokenRequest(Context context, int id, String token) {
        super(context, id);
        this.context = context;
        this.token = token;
    }

    @Override
    public String serialize() {
        // No framing: the stored line is the raw token, and deserialize takes any string back as
        // the token.
        return token;
    }

    @Override
    public void deserialize(String serialized) {
        token = serialized;
    }

    @Override
    public Map<String, String> buildParams(int index) {
        HashMap<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV7");
        params.put("method", "confirmToken");
        params.put("newToken", token);
        addCommonParams(params, index);
        return params;
    }

    @Override
    public boolean onSuccess(JSONObject result) {
        // The token is saved first, so the profile fetch and point sync that follow start only
        // after it is stored locally.
        AppHelper.saveLoginToken(context, token);
        ProfileRequest.create(context).fetch();
        PointSync.syncPoints(context);
        return true;
    }

    @Override
    public boolean handleError(int errorCode, JSONObject result) {
        // -1 and -5 count as handled; other codes fall through to the base class.
        return errorCode == -1 || errorCode == -5 || super.handleError(errorCode, result);
    }

}
