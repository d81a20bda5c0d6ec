package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Holds one control button and forwards every click, with the clicked view, to
 * VisualizationControls.onButtonClick.
 */
final class ItemClickListener implements View.OnClickListener {
    private final VisualizationControls.ControlButton button;

    private ItemClickListener(VisualizationControls.ControlButton button) {
        this.button = button;
    }

    public static View.OnClickListener create(VisualizationControls.ControlButton button) {
        return new ItemClickListener(button);
    }

    @Override public void onClick(View view) {
        VisualizationControls.onButtonClick(button, view);
    }
}
