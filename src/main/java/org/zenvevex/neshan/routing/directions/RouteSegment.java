package org.zenvevex.neshan.routing.directions;

import java.util.List;

import org.zenvevex7.vectorelements.Line;
import org.zenvevex7.vectorelements.Marker;

/**
 * One drawable piece of a route with its icon, colour, map line plus wider outline, markers and
 * captions. The line getters may return null, for example for a walking leg.
 */
public interface RouteSegment {
    int getIconResId();

    int getColor3();

    List<Marker> getMarkers();

    Line getLine();

    Line getOutlineLine();

    /**
     * Get the basic instruction text
     *
     * @return basic caption to guide user
     * @see RouteCaptions
     */
    String getDescription();

    /**
     * Get styled captions
     *
     * @return styled captions, such as prices
     * @see RouteCaptions.StyledCaption
     * @see RouteCaptions
     */
    List<RouteCaptions.StyledCaption> getPrices();
}
