/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.graphics;

/**
 * An ARGB colour. The int form is 0xAARRGGBB, so a plain 0xRRGGBB value has alpha 0.
 */
public class Color {
    private final int argb;

    public Color(int argb) {
        this.argb = argb;
    }

    public Color(short r, short g, short b, short a) {
        this(((a & 0xff) << 24) | ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff));
    }

    public short getR() {
        return (short) ((argb >> 16) & 0xff);
    }

    public short getG() {
        return (short) ((argb >> 8) & 0xff);
    }

    public short getB() {
        return (short) (argb & 0xff);
    }
}
