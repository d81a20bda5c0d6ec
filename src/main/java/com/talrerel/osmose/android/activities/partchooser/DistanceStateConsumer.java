/*
 * Stores each distance update on the shared SceneController and only then notifies its listener,
 * so the listener reads the new value; VisualizationFragment subscribes it to the tracking
 * distance stream.
 */
package com.talrerel.osmose.android.activities.partchooser;

import com.talrerel.osmose.tracking.TrackingObservables.DistanceState;
import com.talrerel.osmose.core.cache.SceneController;

import io.reactivex.functions.Consumer;

final class DistanceStateConsumer implements Consumer<DistanceState> {

  DistanceStateConsumer(SceneController state) {
    this.state = state;
  }

  @Override
  public void accept(DistanceState distanceState) {
    state.distanceState = distanceState;
    state.listener.onArStateChanged();
  }

  private final SceneController state;
}
