package org.zenvevex.neshan.location;

import android.app.Activity;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide source of location and heading for turn-by-turn navigation. It runs the GPS provider
 * and the orientation sensor while active, keeps the last fix, and hands fixes and display-adjusted
 * headings to the registered callbacks. Used from the main thread.
 */
public enum NavigationManager implements NavigationListener {
    INSTANCE;

    /**
     * Milliseconds between requested location updates.
     */
    private static final long UPDATE_INTERVAL = 1000;

    private final List<NavigationCallback> callbacks = new ArrayList<>();
    private LocationProvider locationProvider;
    private OrientationSensor orientationSensor;
    private Location lastLocation;
    private long lastFixTime;
    private long lastLocationTime;

    /**
     * Receives the fixes and headings of an active navigation.
     */
    public interface NavigationCallback {
        /**
         * The activity whose display rotation the heading is adjusted to.
         */
        Activity hideCommandList();

        void onLocationChanged(Location location);

        void onOrientationChanged(DeviceRotationAdjuster orientation);
    }

    public long getUpdateInterval() {
        return UPDATE_INTERVAL;
    }

    /**
     * Registers the callback once and makes the manager active.
     */
    public void addCallback(NavigationCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
        setActive(true);
    }

    /**
     * Activating starts the location updates; the provider ignores a start while it is already
     * running, so a call after a failed start (no provider enabled) retries. Deactivating stops the
     * updates and the sensor and drops every callback, so a paused screen must add itself again.
     */
    public void setActive(boolean active) {
        if (active) {
            if (locationProvider == null) {
                locationProvider = new GpsLocationProvider();
                orientationSensor = new OrientationSensor();
            }
            locationProvider.startUpdates();
        } else {
            if (locationProvider != null) {
                locationProvider.stopUpdates();
                orientationSensor.unregisterListeners();
            }
            callbacks.clear();
        }
    }

    /**
     * Called by the provider once its updates run; the heading is only needed while they do.
     */
    public void onUpdatesStarted() {
        orientationSensor.registerListeners();
    }

    /**
     * The last fix received, or null before the first one.
     */
    public Location getLastLocation() {
        return lastLocation;
    }

    /**
     * The time of the last fix (Location.getTime(), epoch milliseconds).
     */
    public long getLastFixTime() {
        return lastFixTime;
    }

    /**
     * The wall-clock time (epoch milliseconds) when the last fix arrived.
     */
    public long getLastLocationTime() {
        return lastLocationTime;
    }

    /**
     * The callbacks take no status: a provider that is out of service simply sends no fixes.
     */
    @Override
    public void onStatusChanged(int statusNotAvailable) {
    }

    /**
     * Headings are in radians; trueHeading is -1 until the geomagnetic field is known. Each
     * callback gets the heading rotated to its activity's display, the true heading when there is
     * one and the magnetic heading otherwise.
     */
    @Override
    public void onOrientationChanged(long eventTimestamp, double normalizedHeadingAngle, double trueHeading, double declination) {
        for (NavigationCallback callback : callbacks) {
            DeviceRotationAdjuster orientation = new DeviceRotationAdjuster();
            orientation.updateRotatedValues(callback.hideCommandList(), normalizedHeadingAngle, trueHeading);
            callback.onOrientationChanged(orientation);
        }
    }

    /**
     * Keeps the fix as the last one, refreshes the sensor's geomagnetic field from it and passes
     * it to every callback.
     */
    @Override
    public void onLocationChanged(Location location) {
        orientationSensor.updateGeomagneticField(lastLocation, location);
        lastLocation = location;
        lastFixTime = location.getTime();
        lastLocationTime = System.currentTimeMillis();

        for (NavigationCallback callback : callbacks) {
            callback.onLocationChanged(location);
        }
    }
}
