/*
 * Stores each orientation update on the shared SceneController before notifying its listener, like
 * the distance consumer; VisualizationFragment subscribes it to the tracking orientation stream.
 */
package com.talrerel.osmose.android.activities.partchooser;

import com.talrerel.osmose.tracking.TrackingObservables.OrientationState;
import com.talrerel.osmose.core.cache.SceneController;

import io.reactivex.functions.Consumer;

final class OrientationStateConsumer implements Consumer<OrientationState> {

  OrientationStateConsumer(SceneController state) {
    this.state = state;
  }

  @Override
  public void accept(OrientationState orientationState) {
    state.orientationState = orientationState;
    state.listener.onArStateChanged();
  }

  private final SceneController state;
}
