/*
 * Built like RunnableClickListener, but routes the stored runnable and the clicked view to
 * FeedbackPanel.onRunnableFilterClick instead. The listener never runs the runnable itself.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

final class RunnableFilterClickListener implements View.OnClickListener {

    private final Runnable runnable;

    private RunnableFilterClickListener(Runnable runnable) {
        this.runnable = runnable;
    }

    public static View.OnClickListener create(Runnable runnable) {
        return new RunnableFilterClickListener(runnable);
    }

    @Override
    public final void onClick(View view) {
        VisualizationFragment2.FeedbackPanel.onRunnableFilterClick(runnable, view);
    }
}
