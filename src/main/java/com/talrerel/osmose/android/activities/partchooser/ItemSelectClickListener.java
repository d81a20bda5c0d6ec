/*
 * Routes each click on its view to VisualizationControls.onButtonClick together with the control
 * button bound at creation.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Clicks go to VisualizationControls.onButtonClick, like the other button listeners.
 */
final class ItemSelectClickListener implements View.OnClickListener {

    /**
     * Final and set once by create, so every click on this listener reports the same button.
     */
    private final VisualizationControls.ControlButton button;

    private ItemSelectClickListener(VisualizationControls.ControlButton button) {
        this.button = button;
    }

    public static View.OnClickListener create(VisualizationControls.ControlButton button) {
        return new ItemSelectClickListener(button);
    }

    @Override public void onClick(View view) {
        VisualizationControls.onButtonClick(button, view);
    }
}
