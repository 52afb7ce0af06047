/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex.map.overlay;

import org.zenvevex7.vectorelements.VectorElement;

/**
 * Implemented by a data source that handles clicks on its elements. MapView calls it for each
 * tapped element; true consumes the tap.
 */
public interface ElementClickListener {

    boolean onElementClicked(VectorElement element);
}
