/*
 * Mutable tracking levels that BaseTracker writes each frame and TrackingObservablesImpl exposes.
 * Each level setter stores the value and notifies only when it differs from the current one.
 * setAngle notifies only after a move of more than 8, while angle, distance and lastDistance are
 * written directly by BaseTracker without notification.
 */
package com.talrerel.osmose.tracking2;

import com.talrerel.osmose.tracking.TrackingObservables.ArState;
import com.talrerel.osmose.tracking.TrackingObservables.DistanceState;
import com.talrerel.osmose.tracking.TrackingObservables.OrientationState;
import com.talrerel.osmose.tracking.TrackingObservables.StabilityState;
import com.talrerel.events.Observable;

/**
 * Holds the AR phase and the distance, orientation and stability levels, notifying observers
 * only when a value has changed.
 */
public final class TrackingState {
    ArState arPhase = ArState.AR_SEARCHING;
    DistanceState distanceLevel = DistanceState.DISTANCE_NOT_ENOUGH;
    OrientationState orientationLevel = OrientationState.ORIENTATION_NOT_ENOUGH;
    StabilityState stabilityLevel = StabilityState.STABILITY_UNSTABLE;
    float angle;
    /**
     * Starts at the smallest positive float, so the first call publishes only if its value is more
     * than about 8 away from zero.
     */
    private float lastAngle = Float.MIN_VALUE;
    float distance;
    /**
     * Read and written by BaseTracker's 0.5-threshold check; it has no setter here.
     */
    float lastDistance = Float.MIN_VALUE;
    /**
     * Holds the latest setAngle argument even when it is not published.
     */
    private float lastValue;
    final Observable<DistanceState> distanceLevelObservable;
    final Observable<StabilityState> stabilityObservable;
    final Observable<OrientationState> orientationObservable;
    final Observable<ArState> arPhaseObservable;
    final Observable<Float> angleObservable;
    final Observable<Float> distanceObservable, heightObservable;

    /**
     * Each observable starts with the matching initial field: searching, not enough distance, not
     * enough orientation and unstable, with 0 for the three float values.
     */
    public TrackingState() {
        this.distanceLevelObservable = new Observable<>(distanceLevel);
        this.stabilityObservable = new Observable<>(stabilityLevel);
        this.orientationObservable = new Observable<>(orientationLevel);
        this.arPhaseObservable = new Observable<>(arPhase);
        this.angleObservable = new Observable<>(0f);
        this.distanceObservable = new Observable<>(0f);
        this.heightObservable = new Observable<>(0f);
    }

    /**
     * Example: starting from the initial state, 5 is not sent; 10 is sent and becomes the
     * reference; 17 is within 8 and not sent; 19 is sent.
     */
    public final void setAngle(float value) {
        this.lastValue = value;
        if (Math.abs(this.lastValue - this.lastAngle) > 8) {
            lastAngle = value;
            angleObservable.setValue(this.lastValue);
        }
    }

    public final void setArPhase(final ArState arState) {
        if (this.arPhase != arState) {
            this.arPhase = arState;
            this.arPhaseObservable.setValue(arPhase);
        }
    }

    public final void setDistanceLevel(final DistanceState distanceLevel) {
        if (this.distanceLevel != distanceLevel) {
            this.distanceLevel = distanceLevel;
            this.distanceLevelObservable.setValue(this.distanceLevel);
        }
    }

    public final void setOrientationLevel(final OrientationState orientationLevel) {
        if (this.orientationLevel != orientationLevel) {
            this.orientationLevel = orientationLevel;
            this.orientationObservable.setValue(this.orientationLevel);
        }
    }

    public final void setStabilityLevel(final StabilityState stabilityLevel) {
        if (this.stabilityLevel != stabilityLevel) {
            this.stabilityLevel = stabilityLevel;
            this.stabilityObservable.setValue(this.stabilityLevel);
        }
    }
}
