/*
 * Tracks the device position as one shared instance. start registers a reusable listener for each
 * enabled provider and seeds the state from a recent last known fix. Each new fix is filtered by
 * isBetterLocation, projected into map coordinates and checked against the app's map bounds. A fix
 * inside the bounds becomes the current position and is offered to the callbacks in order until
 * one consumes it, while a fix outside clears the position. reset unregisters the listeners and
 * drops the instance, so the next getInstance builds a fresh one.
 */
package org.zenvevex.neshan.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zenvevex.map.geometry.GeoPoint;
import org.zenvevex.neshan.AppConfig;
import org.zenvevex7.core.MapPos;
import org.zenvevex7.projections.Projection;

public class LocationTracker {

    private static LocationTracker instance;
    private final ArrayList<LocationCallback> listeners = new ArrayList<>();
    private final Map<String, LocationListener> providerListeners = new HashMap<>();
    private final Context context;
    private final LocationManager locationManager;
    private Location lastLocation;
    private GeoPoint currentPosition;
    private boolean locationStale;
    private final Projection projection;

    /**
     * The first caller's context and projection are kept for the life of the instance, and later
     * arguments are ignored until reset.
     */
    public static LocationTracker getInstance(Context context, Projection projection) {
        if (instance == null) {
            instance = new LocationTracker(context, projection);
        }
        return instance;
    }

    public static void reset() {
        if (instance != null) {
            instance.stopUpdates();
        }
        instance = null;
    }

    private LocationTracker(Context context, Projection projection) {
        this.context = context;
        this.projection = projection;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     */
    private static boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean isBetter;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            isBetter = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            final boolean isSignificantlyNewer = timeDelta > 180000;
            // A fix more than 180000 ms older than the current one is rejected whatever its
            // accuracy.
            final boolean isSignificantlyOlder = timeDelta < -180000;
            final boolean isNewer = timeDelta >= 0;

            if (isSignificantlyNewer) {
                // If it's been more than three minutes since the current location, use the new location
                // because the user has likely moved
                isBetter = true;
            } else if (isSignificantlyOlder) {
                isBetter = false;
            } else {
                // Check whether the new location fix is more or less accurate
                final int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                final boolean isMoreAccurate = accuracyDelta < 0;
                final boolean isLessAccurate = accuracyDelta > 0;
                final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                final boolean isFromSameProvider = equalsIgnoreCase(location.getProvider(), currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate || isNewer && !isLessAccurate || isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    isBetter = true;
                } else {
                    isBetter = false;
                }
            }
        }
        return isBetter;
    }

    /**
     * Checks whether two providers are the same
     */
    private static boolean equalsIgnoreCase(String provider1, String provider2) {
        return provider1.toLowerCase().compareTo(provider2.toLowerCase()) == 0;
    }

    /**
     * Synchronized with updateLocation, so a listener cannot be added while a fix is being
     * dispatched over the list.
     */
    public synchronized void addListener(LocationCallback listener) {
        listeners.add(listener);
    }

    public GeoPoint getCurrentPosition() {
        return currentPosition;
    }

    public boolean refresh() {
        return start();
    }

    private boolean requestProvider(boolean once, String provider) {
        boolean found = false;
        try {
            if (locationManager.isProviderEnabled(provider)) {
                // Before Android M no runtime check is needed; from M on, either the fine or the
                // coarse permission is enough to register.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    if (once) {
                        locationManager.requestSingleUpdate(provider, getListener(provider), null);
                    } else {
                        // Continuous updates with a minimum interval of 10 ms and a minimum
                        // distance of 10 m.
                        locationManager.requestLocationUpdates(provider, 10, 10, getListener(provider));
                    }
                    found = true;
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            found = false;
        }
        return found;
    }

    /**
     * One listener is created per provider name and reused. Requesting a provider again therefore
     * replaces its registration instead of adding a second one, and stopUpdates can later remove
     * every listener.
     */
    private LocationListener getListener(String provider) {
        LocationListener listener = providerListeners.get(provider);
        if (listener == null) {
            listener = new LocationUpdateListener();
            providerListeners.put(provider, listener);
        }
        return listener;
    }

    private void stopUpdates() {
        for (Map.Entry<String, LocationListener> entry : providerListeners.entrySet()) {
            // On M or later without either location permission, the loop stops at once and no
            // listener is removed; the map is never cleared, so the same listeners come back on
            // the next start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                break;
            }
            locationManager.removeUpdates(entry.getValue());
        }
    }

    private synchronized boolean startProviders(boolean once) {
        stopUpdates();
        if (once) {
            locationStale = false;
        }

        final List<String> providers = locationManager.getProviders(true);
        for (String provider : providers) {
            // Every enabled provider gets continuous updates whatever the once flag says; once
            // only resets locationStale.
            requestProvider(false, provider);
        }
        pickLastKnown(providers);
        // Reports success unless there is no enabled provider or passive is the only one, since
        // passive only relays fixes that others request. Example: [passive] gives false and [gps,
        // passive] gives true.
        return providers.size() != 0 && (providers.size() != 1 || !providers.get(0).equals("passive"));
    }

    public synchronized boolean start() {
        return startProviders(true);
    }

    /**
     * Picks the best cached fix across the providers with isBetterLocation; a missing permission
     * ends the scan with no update.
     */
    private void pickLastKnown(List<String> providers) {
        if (locationManager != null) {
            Location location = null;

            for (String provider : providers) {
                // The age should be less than one minute

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    final Location current = locationManager.getLastKnownLocation(provider);
                    if (current != null && current.getTime() > System.currentTimeMillis() - 60000) {
                        if (location == null || isBetterLocation(current, location)) {
                            location = current;
                        }
                    }
                } else {
                    return;
                }
            }
            if (location != null) {
                updateLocation(location);
            }
        }
    }

    private synchronized void updateLocation(Location location) {
        // Drops any fix whose latitude plus longitude is below 0.1, which covers a (0, 0) fix and
        // also every fix with a negative sum. lastLocation is set before the bounds check, so a
        // fix outside the bounds still becomes the baseline for later comparisons.
        if (location != null && !(location.getLatitude() + location.getLongitude() < 0.1) && isBetterLocation(location, lastLocation)) {
            lastLocation = location;
            final MapPos loc = projection.fromWgs84(new MapPos(location.getLongitude(), location.getLatitude()));
            // Outside the map bounds the current position is cleared, the stale flag is raised and
            // no callback runs.
            if (!AppConfig.MapBounds2.getBounds().contains(loc)) {
                if (!locationStale) {
                    locationStale = true;
                }
                currentPosition = null;
            } else {
                currentPosition = new GeoPoint(loc);
                // Stop at the first listener that consumes the location
                for (LocationCallback listener : listeners) {
                    if (listener.onLocation(location, currentPosition)) {
                        break;
                    }
                }
            }
        }
    }


    /**
     * Passes every fix to updateLocation and registers a provider for continuous updates as soon
     * as it is enabled; status and disable events are ignored.
     */
    private class LocationUpdateListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            updateLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            requestProvider(false, provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * Return true to consume the fix and keep later callbacks from seeing it; position holds the
     * fix in map projection coordinates.
     */
    public interface LocationCallback {
        boolean onLocation(Location location, MapPos position);
    }
}
