package org.zenvevex.neshan.routing.offline.bus;

/**
 * A found route: the id of its candidate path (-2 for the direct walk), one stop per ride and its
 * cost in minutes.
 */
class RouteOption {
    int id;
    TransitStop[] stops;
    Double cost;
}
