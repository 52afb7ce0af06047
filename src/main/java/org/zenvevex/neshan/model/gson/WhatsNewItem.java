package org.zenvevex.neshan.model.gson;

import java.util.List;

/**
 * One release in whatsNew.json, read by Gson: its version number (compared with the app's), the
 * name shown in its header row and its entries.
 */
public class WhatsNewItem {
    private int versionNumber;
    private String versionName;
    private List<WhatsNewSubItem> items;

    public int getVersionNumber() {
        return versionNumber;
    }

    public String getVersionName() {
        return versionName;
    }

    public List<WhatsNewSubItem> getItems() {
        return items;
    }
}
