/*
 * Describes one map layer: display fields, flags, zoom limits and the MapItemDetail sources behind
 * it, with toString printing the fields as text.
 */
package org.zenvevex.neshan.model.gson.map;

import java.util.List;

public class MapItem {
    public String name;
    public String icon;
    public String tag;
    public String key;
    public boolean isDefault;
    public boolean isOnline;
    public boolean isHidden;
    public int trafficPosition;
    public int maxZoom;
    public int minZoom;
    /**
     * Stays 13.0 unless assigned, while the int zoom fields default to 0.
     */
    public float startZoom = 13.0F;
    public int overZoom = 0;
    public List<MapItemDetail> maps;

    @Override
    public String toString() {
        // startZoom is not printed, so two items that differ only there give the same text.
        return "MapItem{" +
                "name='" + name + '\'' +
                ", icon='" + icon + '\'' +
                ", tag='" + tag + '\'' +
                ", key='" + key + '\'' +
                ", isDefault=" + isDefault +
                ", isOnline=" + isOnline +
                ", isHidden=" + isHidden +
                ", trafficPosition=" + trafficPosition +
                ", maxZoom=" + maxZoom +
                ", minZoom=" + minZoom +
                ", overZoom=" + overZoom +
                ", maps=" + maps +
                '}';
    }
}
