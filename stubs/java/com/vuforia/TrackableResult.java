/*
 * STAND-IN for the Vuforia SDK (com.vuforia), which is not served: only the members the app calls,
 * so that the tracker runs on the JVM.
 */
package com.vuforia;

public final class TrackableResult {
    private final int status;
    private final Matrix34F pose = new Matrix34F();

    TrackableResult(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public Matrix34F getPose() {
        return pose;
    }
}
