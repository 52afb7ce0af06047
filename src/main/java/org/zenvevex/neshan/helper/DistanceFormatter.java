package org.zenvevex.neshan.helper;

/**
 * Distance texts of the navigation panel. Both take kilometres and the number of decimals to
 * show, and give the bare number: (12.345, 1) gives "12.3".
 */
public class DistanceFormatter {

    public static String traveledKilometers(double kilometers, int decimals) {
        return format(kilometers, decimals);
    }

    /**
     * A negative distance, after driving past the end of the route, shows as 0.
     */
    public static String remainingKilometers(double kilometers, int decimals) {
        return format(Math.max(0, kilometers), decimals);
    }

    private static String format(double kilometers, int decimals) {
        return String.format("%." + decimals + "f", kilometers);
    }
}
