/*
 * Checks the share-link path end to end: an 11-digit code must round-trip through the link
 * characters and decode near its position, while partial codes and an odd length under 10 are
 * refused.
 */
package org.zenvevex.neshan.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The share-link job encodes a position, maps the code to link characters and back, and decodes
 * it to the centre of its cell.
 */
public class OpenLocationCodeTest {

    @Test
    public void positionSurvivesEncodeMapUnmapDecode() {
        double lat = 29.6103, lng = 52.5311;
        String code = new OpenLocationCode(lat, lng, 11).getCode();
        assertTrue(OpenLocationCode.isValidFullCode(code));
        // The link form carries only the code's digits, so the separator is dropped before
        // unmapping and the round trip is compared without it.
        String digits = code.replace("+", "");
        String link = OpenLocationCode.unmapCode(digits);
        assertEquals(digits, OpenLocationCode.mapCode(link));
        OpenLocationCode.CodeArea area = OpenLocationCode.decodeCode(code);
        assertEquals(lat, area.getCenterLatitude(), 1e-4);
        assertEquals(lng, area.getCenterLongitude(), 1e-4);
    }

    @Test
    public void rejectsCodesThatAreNotFull() {
        assertFalse(OpenLocationCode.isValidCode("8H"));
        assertFalse(OpenLocationCode.isValidFullCode("C9C8+"));
        try {
            new OpenLocationCode(29.6, 52.5, 5);
            // Reached only if the constructor accepted length 5; the expected exception skips it.
            throw new AssertionError("odd length below 10 must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }
}
