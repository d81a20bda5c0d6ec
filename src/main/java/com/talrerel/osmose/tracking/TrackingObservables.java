/*
 * Exposes tracking state as ObservableValue instances: three float coordinates, plus five
 * enum-valued states whose enums are nested here.
 */
package com.talrerel.osmose.tracking;

import com.talrerel.events.ObservableValue;

public interface TrackingObservables {
    ObservableValue<Float> getXValue();

    ObservableValue<Float> getYValue();

    ObservableValue<Float> getZValue();

    ObservableValue<StabilityState> getStability();

    ObservableValue<DistanceState> getDistanceState();

    ObservableValue<OrientationState> getOrientationState();

    ObservableValue<ArState> getArState();

    ObservableValue<TrackingLevel> getTrackingLevel();

    /**
     * Ordered from no tracking to extended tracking; ordinal() follows this declaration order.
     */
    enum TrackingLevel {
        UNTRACKED, TRACKED, EXTENDED_TRACKED
    }

    enum StabilityState {
        STABILITY_UNSTABLE, STABILITY_STABLE
    }

    enum OrientationState {
        ORIENTATION_NOT_ENOUGH, ORIENTATION_ENOUGH
    }

    enum DistanceState {
        DISTANCE_NOT_ENOUGH, DISTANCE_ENOUGH
    }

    /**
     * Three phases, from searching through initializing to following.
     */
    enum ArState {
        AR_SEARCHING, AR_INITIALIZING, AR_FOLLOWING
    }
}
