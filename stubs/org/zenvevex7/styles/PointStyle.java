/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.styles;

/**
 * Style of a point.
 */
public class PointStyle extends Style {
}
