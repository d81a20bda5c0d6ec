package com.talrerel.osmose.tracking.core.sensor;

/**
 * A sensor event, handed to a tracker's setStability.
 */
public final class SensorEvent {
}
