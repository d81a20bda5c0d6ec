package com.talrerel.osmose.tracking2;

import java.util.Set;

public interface SensorTracker {

    /**
     * Starts delivering readings for the requested sensor types.
     */
    void start();

    void stop();

    org.ejml.e.b_2 computeRotation(float pitch, float roll, float yaw);

    Set<SensorListener.SensorType> getSensorTypes();
}
