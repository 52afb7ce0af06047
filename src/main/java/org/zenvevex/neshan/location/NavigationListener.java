/*
 * Callbacks for status changes, compass heading updates with true heading and declination, and new
 * location fixes.
 */
package org.zenvevex.neshan.location;

import android.location.Location;

public interface NavigationListener {
    void onStatusChanged(int statusNotAvailable);
    void onOrientationChanged(long eventTimestamp, double normalizedHeadingAngle, double trueHeading, double declination);
    void onLocationChanged(Location location);
}
