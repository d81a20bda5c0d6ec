package com.talrerel.osmose.android.activities.partchooser;

import android.app.Activity;
import android.view.View;

/**
 * Keeps the activity given at creation and forwards it, with each clicked view, to
 * FeedbackPanel.onMailClick.
 */
final class MailClickListener implements View.OnClickListener {

    private final Activity activity;

    private MailClickListener(Activity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(Activity activity) {
        return new MailClickListener(activity);
    }

    @Override
    public final void onClick(View v) {
        VisualizationFragment2.FeedbackPanel.onMailClick(activity, v);
    }
}
