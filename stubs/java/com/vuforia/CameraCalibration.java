/*
 * STAND-IN for the Vuforia SDK (com.vuforia), which is not served: only the members the app calls,
 * so that the tracker runs on the JVM. It carries no data.
 */
package com.vuforia;

public final class CameraCalibration {
}
