/*
 * Describes one source behind a map layer: its mapType, key, position, asset file and style names,
 * url, database, expiry text, version, check flags and named style entries.
 */
package org.zenvevex.neshan.model.gson.map;

import java.util.List;

public class MapItemDetail {
    public mapType type;
    public String key;
    public int position;
    public String assetsFileName;
    public String assetsStyleName;
    public String url;
    public String database;
    public String expireDay;
    public int version;
    public boolean checkVersion;
    public boolean checkByte;

    public List<MapItemDetailStyle> styles;
    @Override
    public String toString() {
        // Prints under the label MapDetailItem, not the class name, and nests each style's own
        // toString.
        return "MapDetailItem{" +
                "type=" + type +
                ", key='" + key + '\'' +
                ", position=" + position +
                ", assetsFileName='" + assetsFileName + '\'' +
                ", assetsStyleName='" + assetsStyleName + '\'' +
                ", url='" + url + '\'' +
                ", database='" + database + '\'' +
                ", expireDay='" + expireDay + '\'' +
                ", version=" + version +
                ", checkVersion=" + checkVersion +
                ", checkByte=" + checkByte +
                ", styles=" + styles +
                '}';
    }
}
