package com.talrerel.osmose.android.activities.partchooser;

import com.talrerel.osmose.tracking.TrackingObservables;

/**
 * Captures one distance state and one orientation state together, so
 * VisualizationFragment2.applyMarkerFeedback receives them as paired when created, even if newer states
 * arrive before run executes.
 */
final class PanelItemRunnable implements Runnable {

    private final VisualizationFragment2.FeedbackPanel panel;
    private final TrackingObservables.DistanceState distanceState;
    private final TrackingObservables.OrientationState orientationState;

    private PanelItemRunnable(
            VisualizationFragment2.FeedbackPanel panel,
            TrackingObservables.DistanceState distanceState,
            TrackingObservables.OrientationState orientationState) {
        this.panel = panel;
        this.distanceState = distanceState;
        this.orientationState = orientationState;
    }

    public static Runnable create(
            VisualizationFragment2.FeedbackPanel panel,
            TrackingObservables.DistanceState distanceState,
            TrackingObservables.OrientationState orientationState) {
        return new PanelItemRunnable(panel, distanceState, orientationState);
    }

    @Override public void run() {
        VisualizationFragment2.applyMarkerFeedback(panel, distanceState, orientationState);
    }
}
