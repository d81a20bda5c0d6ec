package com.talrerel.osmose.android.activities.partchooser;

/**
 * Defers MainVisualizationFragment.onRecapClosed on the fragment bound when created; nothing else is
 * captured.
 */
final class ControllerDismissRunnable implements Runnable {
    private final MainVisualizationFragment fragment;

    private ControllerDismissRunnable(MainVisualizationFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(MainVisualizationFragment fragment) {
        return new ControllerDismissRunnable(fragment);
    }

    @Override public void run() {
        fragment.onRecapClosed();
    }
}
