/*
 * Common view of one route segment: its map markers and line, description, color, duration, prices
 * and sub-steps.
 */
package org.zenvevex.neshan.routing.route;

import java.util.List;

import org.zenvevex7.vectorelements.Line;
import org.zenvevex7.vectorelements.Marker;

public interface RouteSegment {
    List<Marker> getMarkers();

    Line getLine();

    String getDescription();

    int getColor2();

    int getDuration();

    List<RouteStep.Detail> getPrices();

    List<RouteStep> getSteps();
}
