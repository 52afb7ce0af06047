/*
 * Turns accelerometer readings into a running shake count passed to a listener: readings above 3.2
 * g count, those under 350 ms after the last counted shake are ignored, and a gap over one second
 * restarts the count at 1.
 */
package org.zenvevex.neshan.tools;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {
    private int shakeCount;
    private long lastShakeTime;
    private ShakeListener listener;

    public void setListener(ShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, int accuracy) {
        // ignore
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        if (listener != null) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            float gX = x / SensorManager.GRAVITY_EARTH;
            float gY = y / SensorManager.GRAVITY_EARTH;
            float gZ = z / SensorManager.GRAVITY_EARTH;

            // gForce will be close to 1 when there is no movement.
            float gForce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);

            if (gForce > 3.2f) {
                final long now = System.currentTimeMillis();
                // ignore shake events too close to each other
                if (lastShakeTime + 350 <= now) {

                    // E.g. counted shakes at 0, 400 and 900 ms report 1, 2, 3; one at 2000 ms is
                    // over 1000 ms after 900, so it reports 1 again.
                    if (lastShakeTime + 1000 < now) {
                        // reset the shake count after 1 second of no shakes
                        shakeCount = 0;
                    }

                    // Only counted shakes move lastShakeTime, so the 350 ms window runs from the
                    // last accepted shake.
                    lastShakeTime = now;
                    shakeCount++;
                    listener.onShake(shakeCount);
                }
            }
        }
    }

    public interface ShakeListener {
        void onShake(int countShake);
    }
}
