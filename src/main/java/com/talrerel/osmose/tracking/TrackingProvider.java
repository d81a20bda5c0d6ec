/*
 * Groups four tracking interfaces behind one accessor each.
 */
package com.talrerel.osmose.tracking;

public interface TrackingProvider {
    TrackingObservables getObservables();

    TrackingCallbacks getCallbacks();

    TrackingStatus getStatus();

    TrackingSettings getSettings();
}
