package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Toggles the overlay of the given control button and hands the clicked view to toggleOverlay.
 */
final class ReferenceClickListener implements View.OnClickListener {

  private final VisualizationControls.ControlButton controlButton;

  private ReferenceClickListener(final VisualizationControls.ControlButton controlButton) {
    this.controlButton = controlButton;
  }

  public static View.OnClickListener of(final VisualizationControls.ControlButton controlButton) {
    return new ReferenceClickListener(controlButton);
  }

  @Override
  public void onClick(final View view) {
    controlButton.toggleOverlay(view);
  }
}
