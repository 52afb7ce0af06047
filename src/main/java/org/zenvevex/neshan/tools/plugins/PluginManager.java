/*
 * Tracks plugin install state as a comma-separated list of id=version entries under storageKey in
 * the PLUGINS shared preferences. loadPlugins reads the plugin catalogue JSON from the app cache
 * file, or from the bundled asset when that file is empty. It then overlays each item's status and
 * version from the stored entries. The add, remove and query methods rewrite or scan that same
 * string and are synchronized on the class, so within one process they do not interleave.
 */
package org.zenvevex.neshan.tools.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.zenvevex.neshan.helper.FileUtils;
import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.tools.plugins.data.PluginItem;

public class PluginManager {
    /**
     * Cached app version; 0 means it has not been read yet.
     */
    private static int versionCode = 0;
    public static String storageKey = "PluginManager";
    /**
     * Stored versions 0 and -1 mark a plugin still being fetched; only positive values count as an
     * installed version.
     */
    public static int downloadingVersion = 0;
    public static int pendingVersion = -1;

    public PluginManager() {
    }

    public synchronized static ArrayList<PluginItem> loadPlugins(Context context, String path) {
        String json = FileUtils.readCacheFile(context, path);
        if (json.isEmpty()) {
            //not created
            json = StringUtils.readAssetText(context, path);
        }
        //load active from sharedpreference
        String[] activeList = getActivePluginEntries(context);

        if (json != null) {
            try {
                ArrayList<PluginItem> list = new Gson().fromJson(json, new com.google.gson.reflect.TypeToken<ArrayList<PluginItem>>() {
                }.getType());
                // activeList is never empty, because splitting an empty string yields one empty
                // entry, and that entry matches no item id.
                if (list.size() > 0 && activeList.length > 0) {
                    for (PluginItem item : list) {
                        // Every entry is checked, so if an id appears twice, the later entry
                        // decides its status.
                        for (String active : activeList) {
                            String[] activeEntry = active.split("=");
                            if (activeEntry[0].equals(item.id.toString())) {
                                // A missing or non-numeric version part throws here, and the catch
                                // below then makes the whole load return null.
                                int activeVersion = Integer.parseInt(activeEntry[1]);
                                if (activeVersion > 0) {
                                    item.currentfileVersion = activeVersion;
                                    item.status = PluginItem.PluginStatus.Active;
                                } else if (activeVersion == downloadingVersion) {
                                    item.status = PluginItem.PluginStatus.Downloading;
                                } else if (activeVersion == pendingVersion) {
                                    item.status = PluginItem.PluginStatus.Downloading;
                                }
                            }
                        }
                    }
                }
                return list;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public synchronized static String[] getActivePluginEntries(Context context) {
        SharedPreferences sp = context.getSharedPreferences("PLUGINS", Context.MODE_PRIVATE);
        String activeListRaw = sp.getString(storageKey, "");
        return activeListRaw.split(",");
    }

    public synchronized static void addActivePlugin(Context context, Integer pluginId, Integer versionId) {
        Log.d("NeshanPlugin", "addActivePlugins: " + pluginId);
        SharedPreferences sp = context.getSharedPreferences("PLUGINS", Context.MODE_PRIVATE);
        // Removing first keeps one entry per id. For example, stored "3=5,7=2" with
        // addActivePlugin(3, 6) leaves "7=2" and then gives "7=2,3=6". When nothing remains, the
        // string is ",3=6" and the leading comma is cut.
        String activeListRaw = removeActivePlugin(context, pluginId) + "," + pluginId + "=" + versionId;
        if (activeListRaw.startsWith(",")) {
            activeListRaw = activeListRaw.substring(1);
        }
        // removeActivePlugin has already stored the shortened list, and this second write replaces
        // it.
        sp.edit().putString(storageKey, activeListRaw).apply();
    }

    public synchronized static String removeActivePlugin(Context context, Integer pluginId) {
        Log.d("NeshanPlugin", "removeActivePlugins: " + pluginId);
        SharedPreferences sp = context.getSharedPreferences("PLUGINS", Context.MODE_PRIVATE);
        String[] list = getActivePluginEntries(context);
        String remaining = "";
        for (String entry : list) {
            // Matching on the id plus "=" keeps id 1 from removing an entry such as "12=4".
            if (entry.startsWith(pluginId.toString() + "=") == false) {
                remaining += "," + entry;
            }
        }
        // Each kept entry was prefixed with a comma, so the first character is dropped. An empty
        // stored list yields one empty entry, which gives "," and then "".
        if (remaining.length() > 0) {
            remaining = remaining.substring(1);
        }
        sp.edit().putString(storageKey, remaining).apply();
        return remaining;
    }

    public synchronized static boolean isPluginActive(Context context, Integer pluginId) {
        String[] list = getActivePluginEntries(context);
        for (String entry : list) {
            if (entry.startsWith(pluginId.toString() + "=")) {
                int activeVersion = Integer.parseInt(entry.split("=")[1]);
                // Only a positive version counts; entries still downloading (0) or pending (-1)
                // report inactive.
                if (activeVersion > 0) return true;
            }
        }
        return false;
    }

    public synchronized static boolean hasActiveCorePlugin(Context context) {
        String[] list = getActivePluginEntries(context);
        for (String entry : list) {
            // True when plugin id 0 or 1 has a positive stored version.
            if (entry.startsWith("0=") || entry.startsWith("1=")) {
                int activeVersion = Integer.parseInt(entry.split("=")[1]);
                if (activeVersion > 0) return true;

            }
        }
        return false;
    }

    public static int getAppVersionCode(Context context) {
        // If the package lookup fails, the value stays 0 and the lookup is retried on the next
        // call.
        if (versionCode == 0) {
            try {
                versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return versionCode;
    }


}
