/*
 * Stores each AR tracking-state event on the screen's currentState, which
 * VisualizationScreen.update compares with the state it last handled on its next frame.
 */
package com.talrerel.osmose.visualization.gdxengine.scene2;

import com.talrerel.events.Listener;
import com.talrerel.osmose.tracking.TrackingObservables;

public final class ArStateListener implements Listener<TrackingObservables.ArState> {
    final VisualizationScreen screen;
    public ArStateListener(final VisualizationScreen screen) {
        this.screen = screen;
    }

    @Override public final void onEvent(final TrackingObservables.ArState event) {
        TrackingObservables.ArState state = event;
        screen.currentState = state;
    }
}
