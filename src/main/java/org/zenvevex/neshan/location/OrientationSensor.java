/*
 * Computes a compass heading from smoothed accelerometer and magnetometer readings and sends it to
 * NavigationManager. Each sensor event updates its own filtered vector, and once both vectors
 * exist a rotation matrix and its azimuth give the magnetic heading. A geomagnetic field model,
 * built from locations passed to updateGeomagneticField, supplies the declination used for a true
 * heading. registerListeners and unregisterListeners start and stop delivery, and unregistering
 * also drops the field model.
 */
package org.zenvevex.neshan.location;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.helper.LocationUtils;

class OrientationSensor implements SensorEventListener {
    /**
     * Scratch buffers reused on every event; 9 floats hold a 3x3 matrix.
     */
    private final float[] rotationMatrix = new float[9];
    private final float[] inclinationMatrix = new float[9];

    private final float[] orientationAngles = new float[3];

    private final SensorManager sensorManager =
            (SensorManager) NeshanApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);

    private Sensor accelerometer;
    private Sensor magnetometer;

    private float[] gravity;
    private float[] geomagnetic;

    private GeomagneticField geomagneticField;

    OrientationSensor() {
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
    }

    /**
     * Exponential smoothing with factor 0.25 moves each output value a quarter of the way to the
     * input, so an output of 0 and an input of 8 give 2. The first call returns the input itself
     * and so seeds the filter.
     */
    protected float[] lowPassFilter(float[] input, float[] output) {
        if (output == null) {
            return input;
        }

        for (int i = 0; i < input.length; i++) {
            output[i] = output[i] + 0.25f * (input[i] - output[i]);
        }

        return output;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean orientationAvailable = false;

        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // The clone matters because the first reading becomes the filter state, and the
                // event's values array may be reused by the system.
                gravity = lowPassFilter(event.values.clone(), gravity);

                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                geomagnetic = lowPassFilter(event.values.clone(), geomagnetic);

                break;
        }

        // getRotationMatrix returns false in cases such as free fall, and then no heading is sent.
        if (gravity != null && geomagnetic != null) {
            orientationAvailable = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix,
                    gravity, geomagnetic);

            if (orientationAvailable) {
                SensorManager.getOrientation(rotationMatrix, orientationAngles);
            }
        }

        if (orientationAvailable) {
            // Element 0 is the azimuth in radians.
            double heading = LocationUtils.normalizeRadians(orientationAngles[0], 0);
            // -1 marks trueHeading and declination as unknown until a field model exists.
            double trueHeading = -1;
            double declination = -1;

            if (geomagneticField != null) {
                declination = Math.toRadians(geomagneticField.getDeclination());
                trueHeading = LocationUtils.normalizeRadians(heading, declination);
            }

            NavigationManager.INSTANCE.onOrientationChanged(event.timestamp, heading, trueHeading,
                    declination);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Sensors that were not found at construction are skipped, so with neither present no events
     * arrive.
     */
    void registerListeners() {
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }

        if (magnetometer != null) {
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    void unregisterListeners() {
        geomagneticField = null;

        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * The model is rebuilt when none exists, when no previous location is given, or when the fix
     * has moved more than 1000 m. A move of 1200 m rebuilds it, while 400 m keeps the old one.
     */
    void updateGeomagneticField(Location lastTrueLocation, Location location) {
        if (sensorManager != null &&
                (geomagneticField == null
                        || lastTrueLocation == null
                        || location.distanceTo(lastTrueLocation) > 1000.0f)) {
            geomagneticField = new GeomagneticField((float) location.getLatitude(),
                    (float) location.getLongitude(), (float) location.getAltitude(),
                    location.getTime());
        }
    }
}
