/*
 * Stand-in for the map SDK (renders nothing), written from the app's callers.
 */
package org.zenvevex7.wrappedcommons;

/**
 * Opaque bytes handed from AssetUtils to a style set. Nothing reads them, since nothing renders.
 */
public class UnsignedCharVector {

    public UnsignedCharVector(byte[] data) {
    }
}
