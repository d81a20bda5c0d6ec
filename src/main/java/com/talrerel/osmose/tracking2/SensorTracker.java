/*
 * Contract for a sensor source that starts, stops, lists its sensor types and builds rotation
 * matrices.
 */
package com.talrerel.osmose.tracking2;

import org.ejml.simple.SimpleMatrix;

import java.util.Set;

public interface SensorTracker {

    void start();

    void stop();

    SimpleMatrix computeRotation(float pitch, float roll, float yaw);

    Set<SensorListener.SensorType> getSensorTypes();
}
