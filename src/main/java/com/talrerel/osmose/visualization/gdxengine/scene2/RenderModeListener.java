package com.talrerel.osmose.visualization.gdxengine.scene2;

import com.talrerel.osmose.tracking.Resettable;

/** Interface for classes that need to react to RenderModeManager change */
public interface RenderModeListener {

  /**
   * Implementers get three callbacks: one without arguments, one with two modes, and one that also
   * receives a Resettable.
   */
  void onChanged();

  void onModeChanged(
      final RenderModeManager.RenderMode from, final RenderModeManager.RenderMode to);

  void onModeChangedDetailed(
      final RenderModeManager.RenderMode from,
      final RenderModeManager.RenderMode to,
      final Resettable notifier);
}
