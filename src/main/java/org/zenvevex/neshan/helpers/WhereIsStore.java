/*
 * Keeps one JSON object per integer group in the private WhereIs preferences, keyed by the group
 * number as a string, behind a lazily created shared instance. Saving replaces any existing entry
 * for that group and loading parses it back. The two getters read send timestamps stored under
 * send_all and send_ plus the group number, and return 0 when none is stored.
 */
package org.zenvevex.neshan.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.helper.StringUtils;

public class WhereIsStore {
    private static WhereIsStore instance;
    private final Context context;

    private WhereIsStore(Context context) {
        this.context = context;
    }

    /**
     * The first caller's context is kept for every later call, and contexts passed later are
     * ignored.
     */
    public static WhereIsStore getInstance(Context context) {
        if (instance == null)
            instance = new WhereIsStore(context);
        return instance;
    }

    public void saveEntry(int group, JSONObject data) {
        SharedPreferences preferences = context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE);
        Map<String, Object> allEntries = (Map<String, Object>) preferences.getAll();
        // Keys that are not integers, such as send_all, make Integer.valueOf throw, and the catch
        // skips them.
        for (Map.Entry<String, Object> entry : allEntries.entrySet()) {
            try {
                if (Integer.valueOf(entry.getKey()).intValue() == group) {
                    removeEntry(group);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Any removal above is applied before this put, so the group ends up holding only the new
        // JSON text.
        SharedPreferences.Editor editor = context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE).edit();
        editor.putString(String.valueOf(group), data.toString());
        editor.apply();
    }

    /**
     * Returns null for a missing key or a string that hasText rejects. Stored text that is not
     * valid JSON throws JSONException to the caller.
     */
    public JSONObject loadEntry(int group) throws JSONException {
        SharedPreferences preferences = context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE);
        String json = preferences.getString(String.valueOf(group), null);
        return StringUtils.hasText(json) ? new JSONObject(json) : null;
    }

    private void removeEntry(int group) {
        SharedPreferences.Editor editor = context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE).edit();
        editor.remove(String.valueOf(group));
        editor.apply();
    }

    public long getSendAllTime() {
        SharedPreferences preferences = context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE);
        return preferences.getLong("send_all", 0L);
    }

    public long getSendTime(int group) {
        SharedPreferences preferences = context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE);
        return preferences.getLong("send_" + group, 0L);
    }
}
