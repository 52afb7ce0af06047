package org.zenvevex.neshan.routing.offline.bus;

/**
 * A station of a transit node on one line, with its 1-based row on that line.
 */
public class NodeLink {
    public Long stationId;
    public Long lineId;
    public Long sequence;
}
