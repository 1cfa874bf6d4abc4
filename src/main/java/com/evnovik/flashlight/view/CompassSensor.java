/*
 * Receives orientation-sensor events from the system sensor service and passes the azimuth to an
 * attached CompassView. The constructor only looks up the sensor manager and the orientation
 * sensor. Nothing here registers the listener; unregister detaches it. Each orientation event
 * records the reading and, if a view is set, stores the negated azimuth on that view and asks it
 * to redraw.
 */
package com.evnovik.flashlight.view;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class CompassSensor implements SensorEventListener {
    private float lastAzimuth = 0;
    public boolean hasReading = false;
    public CompassView compassView = null;
    public SensorManager sensorManager;
    public Sensor compassSensor;

    public CompassSensor(Context context) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device has no orientation sensor, and the field
        // is then null.
        this.compassSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    public final void unregister() {
        this.sensorManager.unregisterListener(this);
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Reading, flag and view update happen under one lock, so a caller synchronizing on this
        // object sees them change together.
        synchronized (this) {
            if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                this.hasReading = true;
                this.lastAzimuth = event.values[0];
                if (this.compassView != null) {
                    // The view gets the reading negated, e.g. a reading of 90 degrees is stored as
                    // -90.
                    this.compassView.azimuth = -this.lastAzimuth;
                    this.compassView.invalidate();
                }
            }

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy){}
}
