package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Holds no state, so one shared instance is reused. Clicks go to FeedbackPanel.onTakePhotoClick.
 */
final class ToggleClickListener implements View.OnClickListener {

    private static final ToggleClickListener INSTANCE = new ToggleClickListener();

    private ToggleClickListener() {}

    public static View.OnClickListener instance() {
        return INSTANCE;
    }

    @Override
    public final void onClick(View v) {
        VisualizationFragment2.FeedbackPanel.onTakePhotoClick(v);
    }
}
