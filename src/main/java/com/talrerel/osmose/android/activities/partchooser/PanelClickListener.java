package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Binds a MainVisualizationFragment.ProjectPanel; each click passes it and the clicked view to
 * VisualizationFragment2.access$2200.
 */
final class PanelClickListener implements View.OnClickListener {

    private final MainVisualizationFragment.ProjectPanel panel;

    private PanelClickListener(MainVisualizationFragment.ProjectPanel panel) {
        this.panel = panel;
    }

    public static View.OnClickListener create(MainVisualizationFragment.ProjectPanel panel) {
        return new PanelClickListener(panel);
    }

    @Override public void onClick(View view) {
        VisualizationFragment2.access$2200(panel, view);
    }
}
