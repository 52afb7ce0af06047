/*
 * Collects the details of a point of interest around its POINode: name, address, optional contact
 * fields, photo strings and free key-value extras.
 */
package org.zenvevex.neshan.model.a;

import android.support.v4.util.ArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.zenvevex.neshan.map.nodes.POINode;

public class PoiInfo {
    public POINode poi;
    public String name;
    public String address;
    /**
     * The three optional text fields start null, which stands for no value.
     */
    public String phone = null;
    public String website = null;
    public String description = null;
    public List<String> photos = new ArrayList<String>();
    /**
     * Starts empty; ArrayMap keeps the Map contract with a compact array store.
     */
    public Map<String,String> extras = new ArrayMap<String, String>();
}
