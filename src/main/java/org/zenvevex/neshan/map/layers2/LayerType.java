/*
 * Kinds of map layer, stored as a MapLayer's type.
 */
package org.zenvevex.neshan.map.layers2;

public enum LayerType {
    Point,
    Line,
    Polygon,
    Custom,
    Online
}
