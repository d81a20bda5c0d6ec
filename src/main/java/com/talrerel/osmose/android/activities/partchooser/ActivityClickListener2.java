package com.talrerel.osmose.android.activities.partchooser;

import android.app.Activity;
import android.view.View;

/**
 * Keeps the activity given at creation and forwards it, with each clicked view, to
 * FeedbackPanel.onMailClick.
 */
final class ActivityClickListener2 implements View.OnClickListener {

    private final Activity activity;

    private ActivityClickListener2(Activity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(Activity activity) {
        return new ActivityClickListener2(activity);
    }

    @Override
    public final void onClick(View v) {
        VisualizationFragment2.FeedbackPanel.onMailClick(activity, v);
    }
}
