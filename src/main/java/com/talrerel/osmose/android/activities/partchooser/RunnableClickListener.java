/*
 * Click listener that passes its stored runnable and the clicked view to
 * FeedbackPanel.onRunnableClick. That method decides whether and when the runnable runs; the
 * listener never runs it itself.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

final class RunnableClickListener implements View.OnClickListener {

    private final Runnable runnable;

    private RunnableClickListener(Runnable runnable) {
        this.runnable = runnable;
    }

    public static View.OnClickListener create(Runnable runnable) {
        return new RunnableClickListener(runnable);
    }

    @Override
    public final void onClick(View view) {
        VisualizationFragment2.FeedbackPanel.onRunnableClick(runnable, view);
    }
}
