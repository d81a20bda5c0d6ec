/*
 * Turns clicks on a view into VisualizationControls.onButtonClick calls for the one control button
 * fixed at creation, passing the clicked view along.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Same shape as ItemClickListener; routes clicks to VisualizationControls.onButtonClick.
 */
final class ActivityItemClickListener implements View.OnClickListener {
    /**
     * Set once by create; every click reports this same button.
     */
    private final VisualizationControls.ControlButton button;

    private ActivityItemClickListener(VisualizationControls.ControlButton button) {
        this.button = button;
    }

    public static View.OnClickListener create(VisualizationControls.ControlButton button) {
        return new ActivityItemClickListener(button);
    }

    @Override public void onClick(View view) {
        VisualizationControls.onButtonClick(button, view);
    }
}
