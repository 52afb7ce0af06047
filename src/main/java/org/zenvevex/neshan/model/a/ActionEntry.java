package org.zenvevex.neshan.model.a;

/**
 * A frequent-action button of the sheet. Higher priority sorts first; key names the entry (for
 * example "fave"). tinted colours the icon with the theme colour.
 */
public class ActionEntry {
    public String label;
    public int iconRes;
    public boolean tinted;
    public Runnable action;
    public int priority;
    public String key;

    public ActionEntry(String label, int iconRes, boolean tinted, Runnable action, int priority, String key) {
        this.label = label;
        this.iconRes = iconRes;
        this.tinted = tinted;
        this.action = action;
        this.priority = priority;
        this.key = key;
    }
}
