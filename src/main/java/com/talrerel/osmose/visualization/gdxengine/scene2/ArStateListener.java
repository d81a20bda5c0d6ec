package com.talrerel.osmose.visualization.gdxengine.scene2;

import com.talrerel.osmose.tracking.Listener;
import com.talrerel.osmose.tracking.TrackingObservables;

public final class ArStateListener implements Listener {
    final VisualizationScreen screen;
    public ArStateListener(final VisualizationScreen screen) {
        this.screen = screen;
    }

    @Override public final void onEvent(final Object event) {
        // The event must be an ArState, otherwise the cast throws ClassCastException.
        TrackingObservables.ArState state = (TrackingObservables.ArState) event;
        // Only stores the state; screen.update reacts to it on the next frame.
        screen.currentState = state;
    }
}
