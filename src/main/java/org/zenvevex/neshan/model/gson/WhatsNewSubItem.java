package org.zenvevex.neshan.model.gson;

/**
 * One row of the release notes, read by Gson. type holds a WhatsNewType name and desc the row's
 * HTML text.
 */
public class WhatsNewSubItem {
    private String type;
    private String desc;

    public WhatsNewSubItem(String type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * Throws IllegalArgumentException for a name that is not a WhatsNewType.
     */
    public WhatsNewType getType() {
        return WhatsNewType.valueOf(type);
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Main is a version header and Separator a divider; the others are entries with their own
     * icon.
     */
    public enum WhatsNewType {
        Main,
        Separator,
        Optimization,
        BugFix,
        NewFeature
    }
}
