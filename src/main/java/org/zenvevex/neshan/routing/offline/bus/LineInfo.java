package org.zenvevex.neshan.routing.offline.bus;

/**
 * One row of the Lines table, as TransitDatabase.getLine loads it.
 */
public class LineInfo {
    public Long id;
    /**
     * The line number (LineNumber), e.g. "خط ۱۲".
     */
    public String label;
    /**
     * PathType. BusRouteFinder skips lines that have none.
     */
    public String description;
    public double cost;
    /**
     * LineType: "metro", or a type starting with "BRT" for rapid-transit lines.
     */
    public String type;
    public int length;
    /**
     * Title.
     */
    public String name;
    /**
     * English_Title, shown instead of label when the finder uses hashed ids.
     */
    public String hashedLabel;
    public String ttccId;
    /**
     * Station ids in riding order (StationCSV).
     */
    public Long[] stations;
    /**
     * Transit node ids the line passes, in order (TransitCSV).
     */
    public Integer[] nodes;
    /**
     * Shape points as [lng, lat] (ShapeCSV).
     */
    public Double[][] shape;
}
