/*
 * Base for pack job handlers: each subclass keeps the context it was built with and applies one
 * job's JSON data to a repository, and may throw JSONException.
 */
package org.zenvevex.neshan.zurich.packs;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.zurich.database.Repository;

public abstract class PackHandler {
    protected final Context context;

    protected PackHandler(Context context) {
        this.context = context;
    }

    public abstract void handle(JSONObject data, Repository repository) throws JSONException;

    /**
     * Each constant must match a job's action string exactly, because PackManager resolves it with
     * valueOf.
     */
    public enum ActionType {
        AT,
        A,
        DT,
        D,
        AL,
        EL,
        DL,
        AC,
        EC,
        DC,
        ALC,
        DLC,
        AM,
        EM,
        DM
    }
}
