package com.talrerel.osmose.tracking.sensor;

import com.talrerel.osmose.tracking2.SensorListener;
import com.talrerel.osmose.tracking2.SensorTracker;

import org.ejml.simple.SimpleMatrix;

import java.util.function.Function;

/**
 * Keeps the last gravity and gyroscope readings, turned to the screen orientation, of the sensor
 * tracker it starts.
 */
public final class SensorFusion implements SensorListener {
    /** last gravity reading, 3 x 1; the accelerometer stands in where there is no gravity sensor */
    public SimpleMatrix gravity = new SimpleMatrix(3, 1);
    /** last gyroscope reading, 3 x 1 */
    public SimpleMatrix gyroscope = new SimpleMatrix(3, 1);
    private boolean hasGravity;
    private boolean hasGyroscope;
    private SensorTracker tracker;

    /**
     * Stops the current sensors, then starts those the factory gives for this listener.
     */
    public final void setState(final Function<SensorListener, SensorTracker> factory) {
        clearState();
        tracker = factory.apply(this);
        if (tracker != null) {
            tracker.start();
        }
    }

    /**
     * Stops the sensors; the last readings are kept.
     */
    public final void clearState() {
        if (tracker != null) {
            tracker.stop();
            tracker = null;
        }
    }

    @Override
    public final void onSensorChanged(final SensorType sensorType, final float x, final float y, final float z) {
        final SimpleMatrix value = tracker != null ? tracker.computeRotation(x, y, z) : new SimpleMatrix(3, 1, true, x, y, z);
        switch (sensorType) {
            case ACCELEROMETER:
            case GRAVITY:
                gravity = value;
                hasGravity = true;
                break;
            case GYROSCOPE:
                gyroscope = value;
                hasGyroscope = true;
                break;
        }
    }

    public final boolean hasAcceleration() {
        return hasGravity;
    }

    public final SimpleMatrix getGravity() {
        return gravity;
    }

    public final boolean hasGyroscope() {
        return hasGyroscope;
    }

    public final SimpleMatrix getGyroscope() {
        return gyroscope;
    }
}
