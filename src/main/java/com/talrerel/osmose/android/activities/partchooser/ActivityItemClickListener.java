package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Same shape as ItemClickListener but routes clicks to VisualizationControls.access$2100, so the
 * two are not interchangeable.
 */
final class ActivityItemClickListener implements View.OnClickListener {
    private final VisualizationControls.ControlButton button;

    private ActivityItemClickListener(VisualizationControls.ControlButton button) {
        this.button = button;
    }

    public static View.OnClickListener create(VisualizationControls.ControlButton button) {
        return new ActivityItemClickListener(button);
    }

    @Override public void onClick(View view) {
        VisualizationControls.access$2100(button, view);
    }
}
