/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.styles;

import org.zenvevex7.graphics.Color;

/**
 * Base of the style builders: takes the colour.
 */
public abstract class StyleBuilder {

    public void setColor(Color color) {
    }
}
