/*
 * STAND-IN for the Vuforia SDK (com.vuforia), which is not served: only the members the app calls,
 * so that the tracker runs on the JVM. It hands out one object tracker.
 */
package com.vuforia;

public final class TrackerManager {
    private static final TrackerManager INSTANCE = new TrackerManager();
    private ObjectTracker objectTracker;

    private TrackerManager() {
    }

    public static TrackerManager getInstance() {
        return INSTANCE;
    }

    public Tracker initTracker(Type type) {
        if (objectTracker == null) {
            objectTracker = new ObjectTracker();
        }
        return objectTracker;
    }

    public Tracker getTracker(Type type) {
        return objectTracker;
    }
}
