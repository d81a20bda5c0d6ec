package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Sends the action of the given control button, as the other button listeners do.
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
    VisualizationControls.onButtonClick(controlButton, view);
  }
}
