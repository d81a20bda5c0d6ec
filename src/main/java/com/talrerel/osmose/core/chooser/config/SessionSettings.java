package com.talrerel.osmose.core.chooser.config;

import com.talrerel.osmose.tracking.TrackingObservables;
import com.talrerel.osmose.core.app.service.Lifecycle;

import java.io.Serializable;
import java.util.Map;

/**
 * Per-session settings with a lifecycle. restoreExternalState takes the Enum-keyed map shape used by
 * EditorPresenter.
 */
public interface SessionSettings extends Lifecycle {
  void onTrackingStateChanged(TrackingObservables.ArState arState);
  void setEnabled(final boolean enabled);
  void restoreExternalState(final Map<Enum, Serializable> storedState);
}
