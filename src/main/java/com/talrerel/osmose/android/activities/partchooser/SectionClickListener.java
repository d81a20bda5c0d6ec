package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Bound to one project panel. Every click passes that panel and the clicked view to
 * VisualizationFragment2.shareScreenshot (the screenshot share button).
 */
final class SectionClickListener implements View.OnClickListener {

    private final MainVisualizationFragment.ScreenshotActions panel;

    private SectionClickListener(MainVisualizationFragment.ScreenshotActions panel) {
        this.panel = panel;
    }

    public static View.OnClickListener create(MainVisualizationFragment.ScreenshotActions panel) {
        return new SectionClickListener(panel);
    }

    @Override
    public final void onClick(View v) {
        VisualizationFragment2.shareScreenshot(panel, v);
    }
}
