/*
 * Holds a list row's label, subtitle, icon resource id and Runnable action, all set by the one
 * constructor.
 */
package org.zenvevex.neshan.model.a;

public class ListItem {
    public String label;
    public String subtitle;
    public int iconRes;
    public Runnable action;


    public ListItem(String label, String subtitle, int iconRes, Runnable action) {
        this.label = label;
        this.subtitle = subtitle;
        this.iconRes = iconRes;
        this.action = action;
    }
}
