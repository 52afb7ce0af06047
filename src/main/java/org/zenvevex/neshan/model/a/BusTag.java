/*
 * Holds one chip's text, colour resource id and an action that may be null, as BusLine passes.
 */
package org.zenvevex.neshan.model.a;

public class BusTag {
    public String label;
    public int colorRes;
    public Runnable action;

    public BusTag() {
    }

    public BusTag(String label, int colorRes, Runnable action) {
        this.label = label;
        this.colorRes = colorRes;
        this.action = action;
    }
}
