/*
 * Mutable holder for a map tile's x, y, yTMS and zoom; the constructor stores all four as given,
 * deriving neither row value from the other.
 */
package org.zenvevex.neshan.tools.b;

public class TileNumber {
    public int x;
    public int y;
    public int yTMS;
    public int zoom;

    public TileNumber(int x, int y, int yTMS, int zoom) {
        this.x = x;
        this.y = y;
        this.yTMS = yTMS;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "TileNumber{" +
                "x=" + x +
                ", y=" + y +
                ", yTMS=" + yTMS +
                ", zoom=" + zoom +
                '}';
    }
}
