package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Bound to one control button. Each click passes that button and the clicked view to
 * VisualizationControls.onButtonClick.
 */
final class SectionSelectClickListener implements View.OnClickListener {

    private final VisualizationControls.ControlButton button;

    private SectionSelectClickListener(VisualizationControls.ControlButton button) {
        this.button = button;
    }

    public static View.OnClickListener create(VisualizationControls.ControlButton button) {
        return new SectionSelectClickListener(button);
    }

    @Override
    public final void onClick(View v) {
        VisualizationControls.onButtonClick(button, v);
    }
}
