package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Holds no state, so one shared instance is reused. Clicks go to VisualizationControls.onTopPriceClick.
 */
final class CollapseClickListener implements View.OnClickListener {

    private static final CollapseClickListener INSTANCE = new CollapseClickListener();

    private CollapseClickListener() {}

    public static View.OnClickListener instance() {
        return INSTANCE;
    }

    @Override
    public final void onClick(View v) {
        VisualizationControls.onTopPriceClick(v);
    }
}
