/*
 * Holds one style name and value pair, printed under the label MapItemStyle.
 */
package org.zenvevex.neshan.model.gson.map;

public class MapItemDetailStyle {
    public String name;
    public String value;

    @Override
    public String toString() {
        return "MapItemStyle{" +
                "name='" + name + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
