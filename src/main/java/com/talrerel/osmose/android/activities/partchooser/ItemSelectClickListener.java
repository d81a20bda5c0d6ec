package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Clicks go to VisualizationControls.access$2200, distinct from the access$2000 and access$2100
 * targets of the other button listeners.
 */
final class ItemSelectClickListener implements View.OnClickListener {

    private final VisualizationControls.ControlButton button;

    private ItemSelectClickListener(VisualizationControls.ControlButton button) {
        this.button = button;
    }

    public static View.OnClickListener create(VisualizationControls.ControlButton button) {
        return new ItemSelectClickListener(button);
    }

    @Override public void onClick(View view) {
        VisualizationControls.access$2200(button, view);
    }
}
