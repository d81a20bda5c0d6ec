package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Bound to one project panel. Every click passes that panel and the clicked view to
 * VisualizationFragment2.onSectionClick.
 */
final class SectionClickListener implements View.OnClickListener {

    private final MainVisualizationFragment.ProjectPanel panel;

    private SectionClickListener(MainVisualizationFragment.ProjectPanel panel) {
        this.panel = panel;
    }

    public static View.OnClickListener create(MainVisualizationFragment.ProjectPanel panel) {
        return new SectionClickListener(panel);
    }

    @Override
    public final void onClick(View v) {
        VisualizationFragment2.onSectionClick(panel, v);
    }
}
