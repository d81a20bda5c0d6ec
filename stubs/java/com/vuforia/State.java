/*
 * STAND-IN for the Vuforia SDK (com.vuforia), which is not served: only the members the app calls,
 * so that the tracker runs on the JVM. It holds no trackable result.
 */
package com.vuforia;

public final class State {
    public int getNumTrackableResults() {
        return 0;
    }

    public TrackableResult getTrackableResult(int index) {
        throw new IndexOutOfBoundsException("no trackable result " + index);
    }
}
