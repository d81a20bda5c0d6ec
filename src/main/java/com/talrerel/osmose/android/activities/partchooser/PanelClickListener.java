package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Binds a MainVisualizationFragment.ScreenshotActions; each click passes it and the clicked view to
 * VisualizationFragment2.deleteScreenshot (the screenshot delete button).
 */
final class PanelClickListener implements View.OnClickListener {

    private final MainVisualizationFragment.ScreenshotActions panel;

    private PanelClickListener(MainVisualizationFragment.ScreenshotActions panel) {
        this.panel = panel;
    }

    public static View.OnClickListener create(MainVisualizationFragment.ScreenshotActions panel) {
        return new PanelClickListener(panel);
    }

    @Override public void onClick(View view) {
        VisualizationFragment2.deleteScreenshot(panel, view);
    }
}
