/*
 * Turns accelerometer readings into shake notifications for registered listeners. The constructor
 * picks the device's first accelerometer, and start and stop register and unregister this object
 * with the SensorManager. onSensorChanged samples at most once per 100 ms and estimates force from
 * the change in summed axis values. It calls onShake on each listener, but only once per gesture
 * and at least one second apart.
 */
package com.google.android.ytremote.motiondetection;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.HashSet;
import java.util.List;

public class MotionGestureDetector implements SensorEventListener {

    private static final String TAG = "MotionGestureDetector";

    /**
     * Compared against the scaled force: above SHAKING_THRESHOLD can fire a shake, below
     * QUIET_THRESHOLD re-arms detection.
     */
    private static final int QUIET_THRESHOLD = 10;
    private static final int SHAKING_THRESHOLD = 1200;

    /**
     * Starting at -1 lets the first event pass both time checks; its diffTime is then the clock
     * value plus one, which drives that first computed force close to zero.
     */
    private long lastUpdate = -1;
    private long lastShake = -1;
    private long currentTime = -1;

    /**
     * Cleared when a shake fires and set again only once force drops below QUIET_THRESHOLD, so one
     * continuous shake is reported once.
     */
    private boolean newGesture = true;

    private float current_x;
    private float current_y;
    private float current_z;
    private float last_x;
    private float last_y;
    private float last_z;
    private float currenForce;

    private final int DATA_X = SensorManager.DATA_X;
    private final int DATA_Y = SensorManager.DATA_Y;
    private final int DATA_Z = SensorManager.DATA_Z;

    private final HashSet<MotionGestureEventListener> listeners = new HashSet<MotionGestureEventListener>();
    private final SensorManager sensorManager;
    private Sensor sensor;
    private final List<Sensor> sensors;


    /**
     * With no accelerometer, sensor stays null and start does nothing.
     */
    public MotionGestureDetector(Activity parent) {
        sensorManager = (SensorManager) parent.getSystemService(Activity.SENSOR_SERVICE);

        sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        if (sensors.size() > 0) {
            sensor = sensors.get(0);

        }
    }

    public void start() {
        if (null != sensor) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Unregisters this listener from all sensors, so it also works when start registered nothing.
     */
    public void stop() {
        sensorManager.unregisterListener(this);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Not-used
    }

    /**
     * Call to be notified from events related to a specific gesture.
     */
    public void registerEventListener(MotionGestureEventListener l) {
        listeners.add(l);
    }

    public void unregisterEventListener(MotionGestureEventListener l) {
        listeners.remove(l);
    }

    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float[] values = event.values;
         // Are values the data we are expecting?
        if (values.length >= 3) {

            final long hundredMillis = 100;
            final long oneSecond = 1000;

            currentTime = System.currentTimeMillis();
         // Events within 100 ms of the last accepted one are dropped, and the last_* values only
         // advance inside this branch, so each difference spans at least 100 ms.
         if (currentTime - lastUpdate > hundredMillis) {
           final long diffTime = currentTime - lastUpdate;
           lastUpdate = currentTime;

            current_x = values[DATA_X];
            current_y = values[DATA_Y];
            current_z = values[DATA_Z];

            float forceMagnitude = current_x + current_y + current_z - last_x - last_y - last_z;
            // Example: if x+y+z rose by 30 over 200 ms, force is 30 / 200 * 10000 = 1500, above
            // 1200, so a shake fires if a second has passed and newGesture is set.
            currenForce = Math.abs(forceMagnitude) / diffTime * 10000;

            if (currenForce > SHAKING_THRESHOLD &&
                (currentTime - lastShake) > oneSecond && newGesture) {
              lastShake = currentTime;
              // Listeners run in unspecified HashSet order; adding or removing one inside onShake
              // would make this loop's iterator throw ConcurrentModificationException.
              for (MotionGestureEventListener l : listeners) {
                l.onShake();
              }
              newGesture = false;
            }

            if (currenForce < QUIET_THRESHOLD) {
              newGesture = true;
            }

            // perform transformations for the next iteration
            last_x = current_x;
            last_y = current_y;
            last_z = current_z;
          }
        }
      }
    }
}
