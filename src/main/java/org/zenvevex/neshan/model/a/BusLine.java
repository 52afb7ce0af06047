/*
 * Maps one row of a spatial query result onto a bus line. The constructor reads the id, number,
 * title, route geometry, seven type flags and a free-text tag. addTags then turns each set flag,
 * and a tag that hasText accepts, into a BusTag. The stops and tags lists start empty, and only
 * tags is filled here.
 */
package org.zenvevex.neshan.model.a;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.neshan.helper.StringUtils;
import org.zenvevex.neshan.traffic.shiraz.R;

public class BusLine {
    public int id;
    public String lineNumber;
    public String title;
    public Geometry geometry;
    public boolean overnight;
    public boolean circulating;
    public boolean special;
    public boolean extremist;
    public boolean brt;
    public boolean van;
    public boolean minibus;
    public String tag;
    /**
     * Starts empty, and nothing in this class adds to it.
     */
    public List<BusStop> stops = new ArrayList<BusStop>();
    public List<BusTag> tags = new ArrayList<BusTag>();
    public BusLine() {
    }

    /**
     * LINE_NUMBER must be non-null, since replace is called on it; the other columns are copied as
     * returned.
     */
    public BusLine(SpatialResultSet recordSet) throws SQLException{
        this();
        id = recordSet.getInt("id");
        // Every occurrence of .0 is removed, so a number stored as 12.0 becomes 12.
        lineNumber = recordSet.getString("LINE_NUMBER").replace(".0","");
        title = recordSet.getString("TITLE");
        geometry = recordSet.getGeometry("GEOMETRY");
        overnight = recordSet.getBoolean("OVERNIGHT");
        circulating = recordSet.getBoolean("CIRCULATING");
        special = recordSet.getBoolean("SPECIAL");
        extremist = recordSet.getBoolean("EXTREMIST");
        brt = recordSet.getBoolean("BRT");
        van = recordSet.getBoolean("VAN");
        minibus = recordSet.getBoolean("MINIBUS");
        tag = recordSet.getString("TAG");
        // Must run after all flags and tag are assigned, because addTags reads them.
        addTags();
    }

    /**
     * Appends one tag per true flag in a fixed order: overnight, circulating, special, extremist,
     * brt, van, minibus, with the free tag last. A line with brt and a tag gets two entries. Every
     * tag has a null action, and nothing is cleared first.
     */
    private void addTags(){
        if (overnight)
            tags.add(new BusTag("\u0634\u0628\u200c\u06a9\u0627\u0631", R.color.busOvernightTagColor,null));
        if (circulating)
            tags.add(new BusTag("\u06af\u0631\u062f\u0634\u06cc", R.color.busCirculatingTagColor,null));
        if (special)
            tags.add(new BusTag("\u0648\u06cc\u0698\u0647", R.color.busSpecialTagColor,null));
        if (extremist)
            tags.add(new BusTag("\u062a\u0646\u062f\u0631\u0648", R.color.busExtremistTagColor,null));
        if (brt)
            tags.add(new BusTag("\u0628\u06cc\u200c\u0622\u0631\u200c\u062a\u06cc", R.color.busBRTTagColor,null));
        if (van)
            tags.add(new BusTag("\u0648\u0646", R.color.busVANTagColor,null));
        if (minibus)
            tags.add(new BusTag("\u0645\u06cc\u0646\u06cc\u200c\u0628\u0648\u0633", R.color.busMinibusTagColor,null));

        // When hasText rejects the text nothing is added; otherwise the raw text becomes a tag
        // with the free-tag colour.
        if (StringUtils.hasText(tag))
            tags.add(new BusTag(tag, R.color.busFreeTagColor,null));
    }
}
