package org.zenvevex.neshan.odmatrix;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.notification.StopDetectedApproveNotification;
import org.zenvevex7.core.MapPos;

/**
 * Background location logger for the origin-destination matrix. It stores every fix, so the app
 * can answer where-is requests and place located notifications, and when the device stops
 * somewhere after moving it tells StopDetectedApproveNotification where, unless the user has
 * postponed those prompts.
 */
public class ODLocationService extends Service implements LocationListener {
    /**
     * Milliseconds between requested updates.
     */
    private static final long UPDATE_INTERVAL = 60 * 1000;
    /**
     * A stop is a stay within this many metres of where it began...
     */
    private static final float STOP_RADIUS = 100;
    /**
     * ...lasting at least this many milliseconds (10 minutes).
     */
    private static final long STOP_DURATION = 10 * 60 * 1000;

    private LocationManager locationManager;
    /**
     * The first fix of the current stay.
     */
    private Location stayStart;
    /**
     * True once the current stay has been reported. The stay the service starts in counts as
     * reported, so only a stop that follows a move is.
     */
    private boolean stayReported = true;

    /**
     * Starts the logger. Further calls while it runs do nothing.
     */
    public static void start(Context context) {
        context.startService(new Intent(context, ODLocationService.class));
    }

    /**
     * The last stored fix, with every value -1 before the first one.
     */
    public static Location loadLastLocation(Context context) {
        return OdMatrixStorage.getInstance(context).getLastLocation();
    }

    /**
     * Requests updates from every enabled provider except "passive". Without a location
     * permission or an enabled provider the service stops, so a later start tries again.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        boolean requested = false;
        if (locationManager != null && hasLocationPermission()) {
            for (String provider : locationManager.getProviders(true)) {
                if (!provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                    locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, 0, this);
                    requested = true;
                }
            }
        }

        if (!requested) {
            stopSelf();
        }
    }

    private boolean hasLocationPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (locationManager != null && hasLocationPermission()) {
            locationManager.removeUpdates(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stores the fix. A fix farther than STOP_RADIUS from the stay's start begins a new stay; a
     * stay that lasts STOP_DURATION is a stop, reported once as X and Y in EPSG:3857.
     */
    @Override
    public void onLocationChanged(Location location) {
        OdMatrixStorage storage = OdMatrixStorage.getInstance(this);
        storage.setLastLocation(location);

        if (stayStart == null) {
            stayStart = location;
        } else if (location.distanceTo(stayStart) > STOP_RADIUS) {
            stayStart = location;
            stayReported = false;
        } else if (!stayReported && location.getTime() - stayStart.getTime() >= STOP_DURATION) {
            stayReported = true;

            // A shown prompt postpones the next one by 60 hours and a dismissed one by 30 days.
            if (System.currentTimeMillis() >= storage.getDismissApproveTime()) {
                MapPos pos = MapView.projection.fromWgs84(new MapPos(stayStart.getLongitude(), stayStart.getLatitude()));
                Intent stopIntent = new Intent(this, StopDetectedApproveNotification.class);
                stopIntent.putExtra("X", pos.getX());
                stopIntent.putExtra("Y", pos.getY());
                sendBroadcast(stopIntent);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
