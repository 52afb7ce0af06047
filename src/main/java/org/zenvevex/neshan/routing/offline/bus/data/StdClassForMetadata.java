package org.zenvevex.neshan.routing.offline.bus.data;

import java.util.ArrayList;

/**
 * One coloured polyline: its style in metadata and its points in path.
 */
public class StdClassForMetadata {
    public StdClassMetaData metadata;
    public ArrayList<StdClassFinalNode> path;
}
