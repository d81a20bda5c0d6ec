/*
 * Names the tracker's integer marker status codes and turns a raw code into a TrackingLevel for
 * the tracking code.
 */
package com.talrerel.osmose.tracking.sensor;

import com.talrerel.osmose.tracking.TrackingObservables.TrackingLevel;

/**
 * Marker status codes of the tracker: 0 unknown, 1 undetected, 2 detected, 3 tracked, 4 extended
 * tracked.
 */
public final class MarkerStatus {
    public static final int UNKNOWN = 0;
    public static final int UNDETECTED = 1;
    public static final int DETECTED = 2;
    public static final int TRACKED = 3;
    public static final int EXTENDED_TRACKED = 4;

    private MarkerStatus() {
    }

    public static TrackingLevel createSimplifedMarkerFromInt(final int status) {
        switch (status) {
            // A detected marker counts as tracked, so codes 2 and 3 both give TRACKED.
            case DETECTED:
            case TRACKED:
                return TrackingLevel.TRACKED;
            case EXTENDED_TRACKED:
                return TrackingLevel.EXTENDED_TRACKED;
            // UNKNOWN, UNDETECTED and any code outside 0 to 4 land here; for example, -1 or 7
            // gives UNTRACKED.
            default:
                return TrackingLevel.UNTRACKED;
        }
    }
}
