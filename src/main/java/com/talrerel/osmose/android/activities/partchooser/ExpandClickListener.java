package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Holds no state, so one shared instance is reused. Clicks go to VisualizationControls.onTopSelectionClick.
 */
final class ExpandClickListener implements View.OnClickListener {

    private static final ExpandClickListener INSTANCE = new ExpandClickListener();

    private ExpandClickListener() {}

    public static View.OnClickListener instance() {
        return INSTANCE;
    }

    @Override
    public final void onClick(View v) {
        VisualizationControls.onTopSelectionClick(v);
    }
}
