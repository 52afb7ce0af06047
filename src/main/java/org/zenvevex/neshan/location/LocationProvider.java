package org.zenvevex.neshan.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * A source of location fixes for navigation. Subclasses start and stop the platform updates; every
 * fix they receive goes to NavigationManager.
 */
abstract class LocationProvider implements LocationListener {

    /**
     * Starts the updates. Returns false when they could not start, for example when no provider is
     * enabled.
     */
    protected abstract boolean startUpdates();

    protected abstract void stopUpdates();

    /**
     * A fix is usable when there is one.
     */
    boolean isValid(Location location) {
        return location != null;
    }

    @Override
    public void onLocationChanged(Location location) {
        NavigationManager.INSTANCE.onLocationChanged(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        NavigationManager.INSTANCE.onStatusChanged(status);
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
