package org.zenvevex.neshan.model.a;

/**
 * A clickable text row of the sheet. iconSide is 0 left, 1 top, 2 right or 3 bottom, iconTint a
 * colour value, backgroundRes and textColorRes resource ids, gravity a Gravity value; 0 leaves
 * each of them unset.
 */
public class RowAction {
    public String text;
    public int iconRes;
    public int iconSide;
    public int iconTint;
    public int backgroundRes;
    public int textColorRes;
    public int gravity;
    public Runnable action;

    public RowAction(String text, int iconRes, int iconSide, int iconTint, int backgroundRes, int textColorRes, int gravity, Runnable action) {
        this.text = text;
        this.iconRes = iconRes;
        this.iconSide = iconSide;
        this.iconTint = iconTint;
        this.backgroundRes = backgroundRes;
        this.textColorRes = textColorRes;
        this.gravity = gravity;
        this.action = action;
    }
}
