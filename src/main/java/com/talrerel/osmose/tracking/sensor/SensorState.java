package com.talrerel.osmose.tracking.sensor;

/**
 * State of the device sensors, handed to a tracker's onState.
 */
public final class SensorState {
}
