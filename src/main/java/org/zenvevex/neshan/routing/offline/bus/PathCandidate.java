package org.zenvevex.neshan.routing.offline.bus;

import java.util.ArrayList;

/**
 * A path of transit nodes from near the origin to near the destination, with its running index and
 * its node count.
 */
class PathCandidate {
    int index;
    ArrayList<Integer> nodes;
    Integer length;
}
