/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.styles;

/**
 * How line ends are drawn.
 */
public enum LineEndType {
    LINE_END_TYPE_STRAIGHT
}
