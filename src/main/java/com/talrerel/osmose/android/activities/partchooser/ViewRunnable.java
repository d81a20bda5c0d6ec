/*
 * Runnable that holds one feedback panel and one view and, when run, passes both to
 * FeedbackPanel.onViewRun. It lets that static call be posted or scheduled wherever only a
 * Runnable is accepted.
 */
package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

final class ViewRunnable implements Runnable {

    private final VisualizationFragment2.FeedbackPanel panel;
    private final View view;

    private ViewRunnable(VisualizationFragment2.FeedbackPanel panel, View view) {
        this.panel = panel;
        this.view = view;
    }

    public static Runnable create(VisualizationFragment2.FeedbackPanel panel, View view) {
        return new ViewRunnable(panel, view);
    }

    @Override
    public final void run() {
        VisualizationFragment2.FeedbackPanel.onViewRun(panel, view);
    }
}
