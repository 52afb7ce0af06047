/*
 * Turns inclination and orientation angles into a heading adjusted for the display's current
 * rotation and keeps it until getHeading reads it.
 */
package org.zenvevex.neshan.location;

import android.app.Activity;

import org.zenvevex.neshan.helper.LocationUtils;

public final class DeviceRotationAdjuster {
    private double rotatedX;
    private double rotatedY;
    private double heading;

    public void updateRotatedValues(Activity activity, double inclination, double orientation) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        // Both angles go through rotateByQuarterTurn with the same display rotation value.
        rotatedX = LocationUtils.rotateByQuarterTurn(rotation, inclination);
        rotatedY = LocationUtils.rotateByQuarterTurn(rotation, orientation);

        // fall back to rotatedX when rotatedY is negative
        heading = rotatedY >= 0 ? rotatedY : rotatedX;
    }

    public double getHeading() {
        return heading;
    }
}
