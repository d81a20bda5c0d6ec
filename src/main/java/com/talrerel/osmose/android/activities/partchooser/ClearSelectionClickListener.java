package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

/**
 * Holds no state, so one shared instance serves every view. Clicks go to
 * FeedbackPanel.onTakePhotoClick.
 */
final class ClearSelectionClickListener implements View.OnClickListener {

    private static final ClearSelectionClickListener INSTANCE = new ClearSelectionClickListener();

    private ClearSelectionClickListener() {}

    public static View.OnClickListener instance() {
        return INSTANCE;
    }

    @Override
    public final void onClick(View v) {
        VisualizationFragment2.FeedbackPanel.onTakePhotoClick(v);
    }
}
