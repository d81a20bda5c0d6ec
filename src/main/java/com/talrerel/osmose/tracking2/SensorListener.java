/*
 * Callback for three-axis accelerometer, gravity or gyroscope readings.
 */
package com.talrerel.osmose.tracking2;

public interface SensorListener {
    enum SensorType {
        ACCELEROMETER,
        GRAVITY,
        GYROSCOPE
    }

    void onSensorChanged(SensorType sensorType, float x, float y, float z);
}
