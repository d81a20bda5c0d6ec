/*
 * Declares five no-argument notifications for tracking state changes.
 */
package com.talrerel.osmose.tracking;

public interface TrackingCallbacks {
    void onTrackingStarted();

    void onTrackingLost();

    void onTrackingReset();

    void onStabilityChanged();

    void onDistanceChanged();
}
