/*
 * Reads a compact binary index into a map from each value to the key of the group that lists it.
 * The layout is a 4-byte version, an unsigned-byte group count, then for each group a 4-byte key,
 * a value count and delta-encoded values. Every count and every delta is a size byte of 1, 2 or 4
 * followed by that many big-endian bytes.
 */
package org.zenvevex.neshan.tools;

import android.annotation.SuppressLint;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IndexMapReader {
    private int version;
    private final DataInputStream input;

    public IndexMapReader(InputStream input) {
        this.input = new DataInputStream(input);
    }

    @SuppressLint("UseSparseArrays")
    public Map<Integer, Integer> read() {
        // An IOException, including the EOFException of a truncated stream, gives an empty map; an
        // unknown size byte throws IllegalStateException, which is not caught here.
        try {
            final Map<Integer, Integer> target = new HashMap<>();
            version = readInt();
            readEntries(target);
            return target;
        } catch (IOException ex) {
            Logger.getLogger(IndexMapReader.class.getName()).log(Level.SEVERE, null, ex);
            return new HashMap<>();
        }
    }
    
    private int readInt() throws IOException {
        return input.readInt();
    }
    private void readEntries(Map<Integer, Integer> target) throws IOException {
        int count = input.readUnsignedByte();
        for (int i = 0; i < count; ++i) {
            int key = readInt();
            readGroup(target, key);
        }
    }
    private void readGroup(Map<Integer, Integer> target, int key) throws IOException {
        int count = readValue();
        // The values are running sums: deltas 5, 2 and 10 under key 7 store 5, 7 and 17, each
        // mapped to 7. A value repeated in a later group takes that group's key.
        int value = 0;
        for (int i = 0; i < count; ++i) {
            value += readValue();
            target.put(value, key);
        }
    }
    private int readValue() throws IOException {
        byte size = input.readByte();
        switch (size) {
            case 1:
                return input.readUnsignedByte();
            case 2:
                return input.readUnsignedShort();
            case 4:
                return input.readInt();
            default:
                throw new IllegalStateException("run supported byte read:" + size);
        }
    }

    public int getVersion() {
        return version;
    }
}
