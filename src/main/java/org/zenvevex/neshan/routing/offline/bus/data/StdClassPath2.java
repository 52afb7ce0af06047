package org.zenvevex.neshan.routing.offline.bus.data;

import java.util.ArrayList;

/**
 * The polylines of a ride. The parsers read the first one.
 */
public class StdClassPath2 {
    public ArrayList<StdClassForMetadata> list;
}
