/*
 * Converts between latitude/longitude and Open Location Codes, and separately swaps code
 * characters through a substitution table. The coordinate constructor builds the code digit by
 * digit with BigDecimal arithmetic. The string constructor only validates and upper-cases, and
 * decode2 turns a full code back into a CodeArea bounding box. Static helpers validate codes,
 * decode in one call, and map or unmap characters through CHAR_SUBSTITUTIONS, which is independent
 * of the encoding.
 */
package org.zenvevex.neshan.tools;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Encodes and decodes Open Location Codes.
 */
public class OpenLocationCode {
    private static final BigDecimal ZERO = new BigDecimal(0);
    private static final BigDecimal FIVE = new BigDecimal(5);
    private static final BigDecimal FOUR = new BigDecimal(4);
    private static final BigDecimal TWENTY = new BigDecimal(20);
    private static final BigDecimal NINETY = new BigDecimal(90);
    private static final BigDecimal ONE_EIGHTY = new BigDecimal(180);

    /**
     * Each is a quarter of the cell size for that code length; e.g. cellSize(8) is 20^-2 = 0.0025
     * degrees, so GRID_SIZE_8 is 0.000625.
     */
    private static final double GRID_SIZE_8 = cellSize(8) / 4;
    private static final double GRID_SIZE_6 = cellSize(6) / 4;
    private static final double GRID_SIZE_4 = cellSize(4) / 4;

    /**
     * A character's digit value is its index here, 0 to 19; the block below stores both upper and
     * lower case, so value lookups ignore case.
     */
    private static final char[] ALPHABET = "23456789CFGHJMPQRVWX".toCharArray();
    private static final Map<Character, Integer> CHAR_VALUES = new HashMap<>();

    static {
        int index = 0;

        for (char c : ALPHABET) {
            final char lowerCase = Character.toLowerCase(c);

            CHAR_VALUES.put(c, index);
            CHAR_VALUES.put(lowerCase, index);

            index++;
        }
    }

    // substitution table used by unmapCode and, reversed, by mapCode
    private static final HashMap<Character, Character> CHAR_SUBSTITUTIONS = new HashMap<>();

    static {
        // Each of the 36 keys, digits and capital letters, maps to a different character, so
        // reverseMapChar can match at most one key per value.
        CHAR_SUBSTITUTIONS.put('0', 'A');
        CHAR_SUBSTITUTIONS.put('1', 'S');
        CHAR_SUBSTITUTIONS.put('2', 'H');
        CHAR_SUBSTITUTIONS.put('3', 'J');
        CHAR_SUBSTITUTIONS.put('4', 'D');
        CHAR_SUBSTITUTIONS.put('5', 'F');
        CHAR_SUBSTITUTIONS.put('6', 'K');
        CHAR_SUBSTITUTIONS.put('7', 'L');
        CHAR_SUBSTITUTIONS.put('8', 'G');
        CHAR_SUBSTITUTIONS.put('9', 'Z');
        CHAR_SUBSTITUTIONS.put('A', 'N');
        CHAR_SUBSTITUTIONS.put('B', 'M');
        CHAR_SUBSTITUTIONS.put('C', 'X');
        CHAR_SUBSTITUTIONS.put('D', 'C');
        CHAR_SUBSTITUTIONS.put('E', 'Q');
        CHAR_SUBSTITUTIONS.put('F', 'W');
        CHAR_SUBSTITUTIONS.put('G', 'V');
        CHAR_SUBSTITUTIONS.put('H', 'B');
        CHAR_SUBSTITUTIONS.put('I', '7');
        CHAR_SUBSTITUTIONS.put('J', '8');
        CHAR_SUBSTITUTIONS.put('K', 'E');
        CHAR_SUBSTITUTIONS.put('L', 'R');
        CHAR_SUBSTITUTIONS.put('M', '3');
        CHAR_SUBSTITUTIONS.put('N', '4');
        CHAR_SUBSTITUTIONS.put('O', 'T');
        CHAR_SUBSTITUTIONS.put('P', 'Y');
        CHAR_SUBSTITUTIONS.put('Q', '9');
        CHAR_SUBSTITUTIONS.put('R', '0');
        CHAR_SUBSTITUTIONS.put('S', 'U');
        CHAR_SUBSTITUTIONS.put('T', 'I');
        CHAR_SUBSTITUTIONS.put('U', '1');
        CHAR_SUBSTITUTIONS.put('V', '2');
        CHAR_SUBSTITUTIONS.put('W', 'O');
        CHAR_SUBSTITUTIONS.put('X', 'P');
        CHAR_SUBSTITUTIONS.put('Y', '5');
        CHAR_SUBSTITUTIONS.put('Z', '6');
    }

    /**
     * Strips every '+' and replaces each remaining character by its CHAR_SUBSTITUTIONS value,
     * building the result by string concatenation.
     */
    public static String unmapCode(String mappedCode) {
        mappedCode = mappedCode.replace("+", "");
        char[] chars = mappedCode.toCharArray();
        String unmapString = "";
        for (char aChar : chars) {
            unmapString += CHAR_SUBSTITUTIONS.get(aChar);
        }
        return unmapString;
    }

    /**
     * Inverse of unmapCode: after stripping '+', each character becomes the key whose value it is,
     * found by reverseMapChar.
     */
    public static String mapCode(String code) {
        code = code.replace("+", "");
        char[] chars = code.toCharArray();
        String mapString = "";
        for (char c : chars) {
            mapString += reverseMapChar(c);
        }
        return mapString;
    }

    /**
     * Linear scan over all entries; returns null when no entry has c as its value.
     */
    private static Character reverseMapChar(Character c) {
        for (Map.Entry<Character, Character> entry : CHAR_SUBSTITUTIONS.entrySet()) {
            if ((c == null && entry.getValue() == null) || (c != null && (c.equals(entry.getValue())))) {
                return entry.getKey();
            }
        }
        return null;
    }


    /**
     * Upper-case code, including its '+' separator and any '0' padding.
     */
    private final String code;

    public OpenLocationCode(final String code) {
        // Validation runs on the raw string, which isValidCode accepts in either case, before
        // upper-casing.
        if (!isValidCode(code)) {
            throw new IllegalArgumentException("The provided code '" + code + "' is not a valid Open Location Code.");
        }
        this.code = code.toUpperCase();
    }

    public OpenLocationCode(final double latitude, final double longitude, final int codeLength) {
        // Lengths below 4 are rejected, and below 10 only even lengths pass; e.g. 7 fails while 11
        // is accepted.
        if (codeLength < 4 || codeLength < 10 & codeLength % 2 == 1) {
            throw new IllegalArgumentException("Illegal code length " + codeLength);
        }

        double lat = clipLatitude(latitude);
        double lng = normalizeLongitude(longitude);

        // Latitude 90 would give a first digit of 9 (180 / 20); moving it down by 0.9 of the final
        // cell keeps it in the top row, e.g. by 0.9 * 0.000125 for length 10.
        if (lat == 90) {
            lat = lat - 0.9 * cellSize(codeLength);
        }

        final StringBuilder sb = new StringBuilder();

        // The offsets make both values non-negative: latitude in 0..180 and longitude in 0 up to
        // 360.
        BigDecimal latVal = new BigDecimal(lat + 90);
        BigDecimal lngVal = new BigDecimal(lng + 180);

        int digitCount = 0;

        while (digitCount < codeLength) {
            BigDecimal subLatVal = null;
            BigDecimal subLngVal = null;

            // The first pair divides by 20 to get 20-degree bands (latitude 0 gives 90 / 20 = 4.5,
            // digit 4, '6'); later pairs multiply the remaining fraction by 20; past ten digits
            // each step splits a cell into 5 rows and 4 columns.
            if (digitCount == 0) {
                subLatVal = latVal.divide(TWENTY);
                subLngVal = lngVal.divide(TWENTY);
            } else if (digitCount < 10) {
                subLatVal = latVal.multiply(TWENTY);
                subLngVal = lngVal.multiply(TWENTY);
            } else {
                subLatVal = latVal.multiply(FIVE);
                subLngVal = lngVal.multiply(FOUR);
            }

            // intValue truncates, so a and b are the digits, and subtracting them below leaves the
            // fraction for the next step.
            int a = subLatVal.intValue();
            int b = subLngVal.intValue();

            if (digitCount < 10) {
                sb.append(ALPHABET[a]);
                sb.append(ALPHABET[b]);
                digitCount += 2;
            } else {
                // One grid character holds row and column together: row a in 0..4 and column b in
                // 0..3 give an index in 0..19.
                int c = a * 4 + b;
                char alphaDigit = ALPHABET[c];
                sb.append(alphaDigit);
                digitCount += 1;
            }

            latVal = subLatVal.subtract(new BigDecimal(a));
            lngVal = subLngVal.subtract(new BigDecimal(b));

            // after eight digits, insert separator character
            if (digitCount == 8) {
                sb.append('+');
            }
        }

        // Codes shorter than eight digits are padded with '0' up to eight and then get the
        // separator; e.g. length 4 gives four digits, "0000" and '+'.
        if (digitCount < 8) {
            while (digitCount < 8) {
                sb.append('0');
                digitCount++;
            }
            sb.append('+');
        }

        code = sb.toString();
    }

    public String getCode() {
        return code;
    }

    /**
     * Drops padding '0's and '+', then sums each digit's value times a resolution that shrinks per
     * step: 20, 1, 0.05, 0.0025, 0.000125 degrees for the pairs, then /5 and /4 per grid
     * character. The sums shifted by -90 and -180 give the south-west corner, and adding the last
     * resolution gives the north-east corner.
     */
    public CodeArea decode2() {
        if (!isValidFullCode(code)) {
            throw new IllegalStateException("Method decode() could only be called on valid full codes, code was " + code + ".");
        }

        final String cleanCode = code.replaceAll("[0+]", "");
        BigDecimal latVal = ZERO;
        BigDecimal lngVal = ZERO;
        int digitIndex = 0;
        double latResolution = 400;
        double lngResolution = 400;

        while (digitIndex < cleanCode.length()) {
            if (digitIndex < 10) {
                latResolution /= 20;
                lngResolution /= 20;
                latVal = latVal.add(new BigDecimal(CHAR_VALUES.get(cleanCode.charAt(digitIndex)) * latResolution));
                lngVal = lngVal.add(new BigDecimal(CHAR_VALUES.get(cleanCode.charAt(digitIndex + 1)) * lngResolution));
                digitIndex += 2;
            } else {
                latResolution /= 5;
                lngResolution /= 4;
                // A grid character's value splits into row (value / 4, integer division) and
                // column (value % 4), reversing a * 4 + b in the constructor.
                latVal = latVal.add(new BigDecimal((CHAR_VALUES.get(cleanCode.charAt(digitIndex)) / 4) * latResolution));
                lngVal = lngVal.add(new BigDecimal((CHAR_VALUES.get(cleanCode.charAt(digitIndex)) % 4) * lngResolution));
                digitIndex++;
            }
        }

        return new CodeArea(latVal.subtract(NINETY),
                lngVal.subtract(ONE_EIGHTY),
                latVal.subtract(NINETY).add(new BigDecimal(latResolution)),
                lngVal.subtract(ONE_EIGHTY).add(new BigDecimal(lngResolution)));
    }


    /**
     * The constructor rejects invalid codes with IllegalArgumentException, and decode2 rejects
     * non-full ones with IllegalStateException.
     */
    public static CodeArea decodeCode(String plaqueCode) {
        OpenLocationCode helper = new OpenLocationCode(plaqueCode);
        return helper.decode2();
    }

    /**
     * @return whether or not the current Open Location Code represents a fully qualified area.
     */
    public boolean isFull() {
        // Full codes have exactly eight characters before the separator.
        return code.indexOf('+') == 8;
    }

    @Override
    public boolean equals(final Object o) {
        boolean equals = true;

        if (this != o) {
            if (o == null || getClass() != o.getClass()) {
                equals = false;
            } else {
                // Both codes are stored upper-cased, so codes differing only in case compare
                // equal.
                equals = code.equals(((OpenLocationCode) o).code);
            }
        }

        return equals;
    }

    @Override
    public int hashCode() {
        return code != null ? code.hashCode() : 0;
    }

    /**
     * @see #getCode()
     */
    @Override
    public String toString() {
        return getCode();
    }

    /**
     * Validates the full or short Open Location Code provided.
     * Does not check that the Open Location Code have center points that are within
     * the intended land areas.
     */
    public static boolean isValidCode(String code) {
        // Rules, in order: null or under two characters fails; exactly one '+' at an even index;
        // at index 8, the first character's value is at most 8 and the second's at most 17; '0'
        // padding may only start at index 2, 4 or 6 and must run to the separator; after it there
        // may be nothing, or two or more valid characters, and nothing at all if padding was used.
        boolean valid = true;

        if (code != null && code.length() >= 2) {
            final int separatorIndex = code.indexOf('+');

            if (separatorIndex == -1) {
                valid = false;
            } else if (separatorIndex != code.lastIndexOf('+')) {
                valid = false;
            } else if (separatorIndex % 2 != 0) {
                valid = false;
            } else {

                if (separatorIndex == 8) {
                    final Integer latChar = CHAR_VALUES.get(code.charAt(0));
                    if (latChar == null || latChar.intValue() > 8) {
                        valid = false;
                    } else {
                        final Integer lngChar = CHAR_VALUES.get(code.charAt(1));
                        if (lngChar == null || lngChar.intValue() > 17) {
                            valid = false;
                        }
                    }
                }

                if (valid) {
                    boolean paddingFound = false;
                    for (int i = 0; i < separatorIndex; i++) {
                        if (paddingFound) {
                            if (code.charAt(i) != '0') {
                                valid = false;
                                break;
                            }
                        } else if (!CHAR_VALUES.keySet().contains(code.charAt(i))) {
                            if ('0' != code.charAt(i)) {
                                valid = false;
                                break;
                            } else {
                                if (i != 2 && i != 4 && i != 6) {
                                    valid = false;
                                    break;
                                }
                                paddingFound = true;
                            }
                        }
                    }
                    if (valid) {
                        if (code.length() > separatorIndex + 1) {
                            if (paddingFound) {
                                valid = false;
                            } else if (code.length() != separatorIndex + 2) {
                                for (int i = separatorIndex + 1; i < code.length(); i++) {
                                    if (!CHAR_VALUES.keySet().contains(code.charAt(i))) {
                                        valid = false;
                                        break;
                                    }
                                }
                            } else {
                                valid = false;
                            }
                        }
                    }
                }
            }
        } else {
            valid = false;
        }

        return valid;
    }

    /**
     * Whether the Open Location Code represents a full area, not just part of a full area.
     */
    public static boolean isValidFullCode(String code) {
        boolean valid;

        try {
            // Any code the constructor rejects counts as not full instead of throwing.
            valid = new OpenLocationCode(code).isFull();
        } catch (IllegalArgumentException ex) {
            valid = false;
        }

        return valid;
    }

    private static double clipLatitude(final double latitude) {
        return Math.min(Math.max(latitude, -90.0D), 90.0D);
    }

    /**
     * Brings longitude into -180 up to 180: e.g. -190 gives -190 % 360 + 360 = 170, and 200 gives
     * 200 % 360 - 360 = -160.
     */
    private static double normalizeLongitude(double longitude) {
        if (longitude < -180) {
            longitude = longitude % 360D + 360D;
        }
        return longitude >= 180 ? longitude % 360D - 360D : longitude;
    }

    /**
     * Degrees per cell after charCount characters; charCount / -2 is integer division, so 10 gives
     * 20^(-5 + 2) = 0.000125, and each character beyond ten divides by 5 more.
     */
    private static double cellSize(int charCount) {
        return charCount <= 10 ?
                Math.pow(20, Math.floor(charCount / -2 + 2)) :
                Math.pow(20, -3) / Math.pow(5, charCount - 10);
    }

    /**
     * Class to store the quadruple of values that represent the area represented by the Open Location Code.
     */
    public class CodeArea {
        /**
         * Cell edges in degrees: the lo fields are the south and west edges, the hi fields the
         * north and east edges.
         */
        private final BigDecimal latLo;
        private final BigDecimal lngLo;
        private final BigDecimal latHi;
        private final BigDecimal lngHi;

        public CodeArea(BigDecimal latLo, BigDecimal lngLo, BigDecimal latHi, BigDecimal lngHi) {
            this.latLo = latLo;
            this.lngLo = lngLo;
            this.latHi = latHi;
            this.lngHi = lngHi;
        }

        /**
         * Adds the two edges as BigDecimal before converting to double and halving.
         */
        public double getCenterLatitude() {
            return latLo.add(latHi).doubleValue() / 2;
        }

        public double getCenterLongitude() {
            return lngLo.add(lngHi).doubleValue() / 2;
        }
    }
}
