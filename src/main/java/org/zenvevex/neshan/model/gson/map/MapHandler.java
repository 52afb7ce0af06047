/*
 * Holds a map centre as a double array and a list of layer items; both are null until assigned.
 */
package org.zenvevex.neshan.model.gson.map;

import java.util.List;

public class MapHandler {
    public double[] center;
    public List<MapItem> layer;
}
