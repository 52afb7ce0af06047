/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.styles;

import org.zenvevex7.graphics.Color;

/**
 * A built style; it holds the values its builder had when buildStyle was called.
 */
public abstract class Style {
    private final Color color;

    Style(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return color;
    }
}
