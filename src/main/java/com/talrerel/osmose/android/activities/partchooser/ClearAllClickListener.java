package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Holds no state, so one shared instance is reused. Clicks go to FeedbackPanel.onFinalizeClick.
 */
final class ClearAllClickListener implements View.OnClickListener {

    private static final ClearAllClickListener INSTANCE = new ClearAllClickListener();

    private ClearAllClickListener() {}

    public static View.OnClickListener instance() {
        return INSTANCE;
    }

    @Override
    public final void onClick(View v) {
        VisualizationFragment2.FeedbackPanel.onFinalizeClick(v);
    }
}
