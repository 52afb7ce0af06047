/*
 * Requests location updates from every enabled provider except the passive one, with this object
 * as the listener, and tells NavigationManager when updates begin. The updating flag makes
 * repeated starts harmless, and stopUpdates clears it after removing the listener. Right after
 * starting, it sends a seed fix: the most accurate last-known location under a minute old, or else
 * NavigationManager's last location if that is not stale.
 */
package org.zenvevex.neshan.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.helper.LocationUtils;

class GpsLocationProvider extends LocationProvider {
    private final LocationManager locationManager = (LocationManager)
            NeshanApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);

    private boolean updating;

    @Override
    protected boolean startUpdates() {
        if (updating) {
            return true;
        }

        List<String> enabledProviders = getEnabledProviders(locationManager);

        // With no enabled provider the flag stays false, so a later call can try again.
        if (enabledProviders.isEmpty()) {
            return false;
        }

        updating = true;

        for (String provider : enabledProviders) {
            // A minimum distance of 0 means updates are limited only by the interval.
            locationManager.requestLocationUpdates(provider, NavigationManager.INSTANCE.getUpdateInterval(), 0, this);
        }

        NavigationManager.INSTANCE.onUpdatesStarted();

        Location lastKnown = getBestLastKnownLocation(locationManager, enabledProviders,
                60 * 1000);

        if (isValid(lastKnown)) {
            onLocationChanged(lastKnown);
        } else {
            lastKnown = NavigationManager.INSTANCE.getLastLocation();

            if (lastKnown != null
                    && !LocationUtils.isStale(lastKnown,
                        NavigationManager.INSTANCE.getLastFixTime(),
                        60 * 1000)) {
                onLocationChanged(lastKnown);
            }
        }

        return true;
    }

    @Override
    protected void stopUpdates() {
        locationManager.removeUpdates(this);
        updating = false;
    }

    public static Location getBestLastKnownLocation(LocationManager locationManager,
            List<String> enabledProviders, long maxAge) {
        Location result = null;

        for (String provider : enabledProviders) {
            Location lastKnown = locationManager.getLastKnownLocation(provider);

            if (lastKnown != null && !LocationUtils.isStale(lastKnown, lastKnown.getTime(),
                    maxAge)) {
                // A lower accuracy value means a tighter radius, so 8 m beats 25 m. On a tie the
                // location found first is kept.
                result = result == null || result.getAccuracy() > lastKnown.getAccuracy()
                        ? lastKnown : result;
            }
        }

        return result;
    }

    public static List<String> getEnabledProviders(LocationManager locationManager) {
        List<String> providers = locationManager.getProviders(true);
        // Only providers that produce their own fixes are kept.
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }
}
