/*
 * Pairs a button's label and icon resource id with a Runnable action.
 */
package org.zenvevex.neshan.model.a;

public class ButtonItem {
    public String label;
    public int iconRes;
    public Runnable action;

    public ButtonItem(String label, int iconRes, Runnable action) {
        this.label = label;
        this.iconRes = iconRes;
        this.action = action;
    }
}
