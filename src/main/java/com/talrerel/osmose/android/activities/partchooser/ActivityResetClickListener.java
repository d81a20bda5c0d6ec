package com.talrerel.osmose.android.activities.partchooser;

import android.app.Activity;
import android.view.View;

/**
 * Keeps the activity given at creation and forwards it, with each clicked view, to
 * FeedbackPanel.onPrintClick.
 */
final class ActivityResetClickListener implements View.OnClickListener {

    private final Activity activity;

    private ActivityResetClickListener(Activity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(Activity activity) {
        return new ActivityResetClickListener(activity);
    }

    @Override
    public final void onClick(View v) {
        VisualizationFragment2.FeedbackPanel.onPrintClick(activity, v);
    }
}
