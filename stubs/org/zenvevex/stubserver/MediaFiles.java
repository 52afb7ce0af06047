/*
 * Stand-in for the app's servers (media and speech hosts), part of the one small loopback HTTP
 * server in ServerStandIn. Written from the app's callers; it renders no photo or speech, but
 * answers with small valid PNG and WAV files made from what it was sent.
 */
package org.zenvevex.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Images the app uploads (point photos, avatars, error photos, event photos), and the PNG and WAV
 * files the avatar, badge and speech endpoints answer with.
 */
final class MediaFiles {

    private final Map<Integer, byte[]> images = new HashMap<>();
    private int nextImageId = 1;

    /**
     * Stores a Base64 image as the app sends it (android Base64.DEFAULT, with line breaks) and
     * returns its id, or -1 when the text is empty or not Base64.
     */
    int storeBase64(String base64) {
        if (base64 == null || base64.trim().isEmpty()) {
            return -1;
        }
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(base64);
            if (bytes.length == 0) {
                return -1;
            }
            int id = nextImageId++;
            images.put(id, bytes);
            return id;
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    byte[] image(int id) {
        return images.get(id);
    }

    static String contentType(byte[] bytes) {
        if (bytes.length > 3 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N') {
            return "image/png";
        }
        if (bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (bytes.length > 3 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') {
            return "image/gif";
        }
        return "application/octet-stream";
    }

    /**
     * A one-colour PNG, for avatars and badges that have no uploaded picture; the colour comes
     * from the key.
     */
    static byte[] plainPicture(String key, int size) {
        int[] pixels = new int[size * size];
        java.util.Arrays.fill(pixels, colourOf(key));
        return png(size, size, pixels);
    }

    /**
     * Silence as an 8 kHz, 8-bit mono WAV file, about as long as the text would take to say.
     */
    static byte[] speech(String text) {
        int millis = Math.min(10000, 400 + 60 * text.length());
        int samples = 8 * millis;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples);
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        writeLe(out, 36 + samples, 4);
        out.write('W'); out.write('A'); out.write('V'); out.write('E');
        out.write('f'); out.write('m'); out.write('t'); out.write(' ');
        writeLe(out, 16, 4);
        writeLe(out, 1, 2);
        writeLe(out, 1, 2);
        writeLe(out, 8000, 4);
        writeLe(out, 8000, 4);
        writeLe(out, 1, 2);
        writeLe(out, 8, 2);
        out.write('d'); out.write('a'); out.write('t'); out.write('a');
        writeLe(out, samples, 4);
        for (int i = 0; i < samples; i++) {
            out.write(0x80);
        }
        return out.toByteArray();
    }

    private static void writeLe(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((value >> (8 * i)) & 0xff);
        }
    }

    private static int colourOf(String key) {
        int h = key.hashCode();
        // Mid-tone colours only, so nothing is black or white.
        return (0x40 + ((h >> 16) & 0x7f)) << 16 | (0x40 + ((h >> 8) & 0x7f)) << 8 | (0x40 + (h & 0x7f));
    }

    /**
     * An 8-bit RGB PNG of the given 0xRRGGBB pixels, row by row.
     */
    static byte[] png(int width, int height, int[] pixels) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(raw)) {
                byte[] line = new byte[1 + 3 * width];
                for (int y = 0; y < height; y++) {
                    line[0] = 0;
                    for (int x = 0; x < width; x++) {
                        int p = pixels[y * width + x];
                        line[1 + 3 * x] = (byte) (p >> 16);
                        line[2 + 3 * x] = (byte) (p >> 8);
                        line[3 + 3 * x] = (byte) p;
                    }
                    deflater.write(line);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 0x0d, 0x0a, 0x1a, 0x0a});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            writeBe(header, width);
            writeBe(header, height);
            header.write(new byte[]{8, 2, 0, 0, 0});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeBe(out, data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeBe(out, (int) crc.getValue());
    }

    private static void writeBe(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
