/*
 * Click listener bound to a feedback panel, a target view and a runnable, all fixed at creation.
 * Each click hands those three, plus the clicked view, to FeedbackPanel.onViewRunnableClick. The
 * clicked view and the target view are separate arguments and need not be the same view.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

final class ViewRunnableClickListener implements View.OnClickListener {

    private final VisualizationFragment2.FeedbackPanel panel;
    private final View targetView;
    private final Runnable runnable;

    private ViewRunnableClickListener(
            VisualizationFragment2.FeedbackPanel panel, View targetView, Runnable runnable) {
        this.panel = panel;
        this.targetView = targetView;
        this.runnable = runnable;
    }

    public static View.OnClickListener create(
            VisualizationFragment2.FeedbackPanel panel, View targetView, Runnable runnable) {
        return new ViewRunnableClickListener(panel, targetView, runnable);
    }

    @Override
    public final void onClick(View v) {
        VisualizationFragment2.FeedbackPanel.onViewRunnableClick(panel, targetView, runnable, v);
    }
}
