package org.zenvevex.neshan.model;

/**
 * An entry of the sheet's overflow menu. MenuAdapter gives id as the row's item id, so a click
 * reports the id, not the position.
 */
public class ListItem {
    public int id;
    public String title;

    public ListItem(int id, String title) {
        this.id = id;
        this.title = title;
    }
}
