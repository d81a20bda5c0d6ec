package com.talrerel.osmose.android.activities.partchooser;

import android.app.Activity;
import android.view.View;

/**
 * Keeps the activity given at creation and forwards it, with each clicked view, to
 * FeedbackPanel.onVideoClick.
 */
final class ActivityFilterClickListener implements View.OnClickListener {

    private final Activity activity;

    private ActivityFilterClickListener(Activity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(Activity activity) {
        return new ActivityFilterClickListener(activity);
    }

    @Override
    public final void onClick(View v) {
        VisualizationFragment2.FeedbackPanel.onVideoClick(activity, v);
    }
}
