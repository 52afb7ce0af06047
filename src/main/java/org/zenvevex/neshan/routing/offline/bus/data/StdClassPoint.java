package org.zenvevex.neshan.routing.offline.bus.data;

import java.util.List;

/**
 * The stations of a ride and the icon drawn at each.
 */
public class StdClassPoint {
    /**
     * StdClassFinalNode entries, in riding order.
     */
    public List<Object> list;
    public String icon;
}
