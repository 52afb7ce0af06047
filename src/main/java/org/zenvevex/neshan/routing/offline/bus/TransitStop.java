/*
 * Holds one serializable stop on a transit line, with its code kept as text and read back as a
 * number on demand.
 */
package org.zenvevex.neshan.routing.offline.bus;

import java.io.Serializable;

public class TransitStop implements Serializable{
    public Long stationId;
    public Long lineId;
    public String stopCode;
    public String name;
    public String mode;

    /**
     * Sets mode to "bus".
     */
    TransitStop(Long stationId, Long lineId, String stopCode, String name) {
        this(stationId, lineId, stopCode, name, "bus");
    }

    TransitStop(Long stationId, Long lineId, String stopCode, String name, String mode) {
        this.stopCode = stopCode;
        this.stationId = stationId;
        this.lineId = lineId;
        this.mode = mode;
        this.name = name;
    }

    /**
     * Returns -1 when stopCode is null or not a decimal int, so a real code of "-1" looks the same
     * as a failure; getCodeAsLong does the same within long range.
     */
    public Integer getCodeAsInt() {
        try {
            return Integer.parseInt(stopCode);
        } catch (NumberFormatException e) {

        }
        return -1;
    }

    public Long getCodeAsLong() {
        try {
            return Long.parseLong(stopCode);
        } catch (NumberFormatException e) {

        }
        return -1L;
    }
}
