package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Holds no state, so one shared instance is reused. Clicks go to
 * VisualizationControls.onTopLabelClick.
 */
final class ScrollTopClickListener implements View.OnClickListener {

    private static final ScrollTopClickListener INSTANCE = new ScrollTopClickListener();

    private ScrollTopClickListener() {}

    public static View.OnClickListener instance() {
        return INSTANCE;
    }

    @Override
    public final void onClick(View v) {
        VisualizationControls.onTopLabelClick(v);
    }
}
