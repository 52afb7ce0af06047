/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.styles;

import org.zenvevex7.graphics.Color;

/**
 * Base of the style builders: holds the colour, opaque white until set.
 */
public abstract class StyleBuilder {
    Color color = new Color(0xffffffff);

    public void setColor(Color color) {
        this.color = color;
    }
}
