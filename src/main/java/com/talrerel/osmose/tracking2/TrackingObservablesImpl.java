/*
 * Read-only view of the tracker's observables. The tracking level comes from the view's own
 * TrackingMode, and every other value comes from the TrackingState passed in. BaseTracker writes
 * both, so observers of the returned objects see each change it publishes. The X, Y and Z getters
 * do not match their names: they carry the filtered translation length, the gravity-to-Z angle and
 * the pose-relative gravity angle.
 */
package com.talrerel.osmose.tracking2;

import com.talrerel.osmose.tracking.TrackingObservables;
import com.talrerel.osmose.tracking.TrackingObservables.ArState;
import com.talrerel.osmose.tracking.TrackingObservables.DistanceState;
import com.talrerel.osmose.tracking.TrackingObservables.OrientationState;
import com.talrerel.osmose.tracking.TrackingObservables.StabilityState;
import com.talrerel.osmose.tracking.TrackingObservables.TrackingLevel;
import com.talrerel.events.ObservableValue;

public final class TrackingObservablesImpl implements TrackingObservables {


    /**
     * Package-private so BaseTracker can set the status directly through it.
     */
    final TrackingMode modeHolder = new TrackingMode();

    private final TrackingState state;

    /**
     * The state is shared with the tracker, not copied. If it is null, the state-backed getters
     * return null through their catch blocks.
     */
    public TrackingObservablesImpl(final TrackingState trackingState) {
        this.state = trackingState;
    }

    @Override
    public final ObservableValue<TrackingLevel> getTrackingLevel() {
        try {
            return this.modeHolder.statusObservable;
        } catch (final NullPointerException e) {
            return null;
        }
    }

    @Override
    public final ObservableValue<ArState> getArState() {
        try {
            return state.arPhaseObservable;
        } catch (final NullPointerException e) {
            return null;
        }
    }

    @Override
    public final ObservableValue<DistanceState> getDistanceState() {
        try {
            return state.distanceLevelObservable;
        } catch (final NullPointerException e) {
            return null;
        }
    }

    @Override
    public final ObservableValue<OrientationState> getOrientationState() {
        try {
            return state.orientationObservable;
        } catch (final NullPointerException e) {
            return null;
        }
    }

    @Override
    public final ObservableValue<StabilityState> getStability() {
        try {
            return state.stabilityObservable;
        } catch (final NullPointerException e) {
            return null;
        }
    }

    @Override
    public final ObservableValue<Float> getXValue() {
        try {
            // Fed by TrackingState.setAngle with the filtered translation length, published after
            // changes larger than 8.
            return state.angleObservable;
        } catch (final NullPointerException e) {
            return null;
        }
    }

    @Override
    public final ObservableValue<Float> getYValue() {
        try {
            // Carries the smoothed angle between gravity and +Z, published after changes larger
            // than 0.5.
            return state.distanceObservable;
        } catch (final NullPointerException e) {
            return null;
        }
    }

    @Override
    public final ObservableValue<Float> getZValue() {
        try {
            // Carries the smoothed angle between rotated gravity and down, published on every
            // change.
            return state.heightObservable;
        } catch (final NullPointerException e) {
            return null;
        }

    }

}
