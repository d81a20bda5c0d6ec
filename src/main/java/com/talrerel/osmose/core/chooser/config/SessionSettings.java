package com.talrerel.osmose.core.chooser.config;

import com.talrerel.osmose.tracking.TrackingObservables;
import com.talrerel.osmose.core.app.service.Lifecycle;

import java.io.Serializable;
import java.util.Map;

/**
 * Per-session settings with a lifecycle. restoreState2 takes the Enum-keyed map shape used by
 * EditorPresenter.
 */
public interface SessionSettings extends Lifecycle {
  void onAction(TrackingObservables.ArState arState);
  void setEnabled(final boolean enabled);
  void restoreState2(final Map<Enum, Serializable> storedState);
}
