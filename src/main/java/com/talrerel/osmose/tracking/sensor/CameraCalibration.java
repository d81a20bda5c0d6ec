package com.talrerel.osmose.tracking.sensor;

/**
 * Calibration of the tracking camera, handed to a tracker's onSample.
 */
public final class CameraCalibration {
}
