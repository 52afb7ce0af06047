package org.zenvevex.neshan.routing.offline.bus;

/**
 * One row of the Station table, as TransitDatabase.getStation loads it.
 */
public class StationInfo {
    public double lat;
    public double lng;
    /**
     * The station's name (Name). Routes show it as the station's id.
     */
    public String uniqueId;
    /**
     * English_Name, used instead of uniqueId when the finder uses hashed ids. May be empty.
     */
    public String hashId;
    public int transitId;
    public String address;
    public String direction;
}
