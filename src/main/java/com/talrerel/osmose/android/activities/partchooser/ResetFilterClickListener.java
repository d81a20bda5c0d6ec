package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Holds no state, so one shared instance serves every view. Clicks go to
 * FeedbackPanel.onGesturesHelpClick.
 */
final class ResetFilterClickListener implements View.OnClickListener {

    private static final ResetFilterClickListener INSTANCE = new ResetFilterClickListener();

    private ResetFilterClickListener() {}

    public static View.OnClickListener instance() {
        return INSTANCE;
    }

    @Override
    public final void onClick(View v) {
        VisualizationFragment2.FeedbackPanel.onGesturesHelpClick(v);
    }
}
