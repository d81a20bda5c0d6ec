package com.talrerel.osmose.android.activities.partchooser;

/**
 * Defers MainVisualizationFragment.onHighlightChanged on the fragment captured when created; nothing else
 * is held.
 */
final class ControllerPauseRunnable implements Runnable {
    private final MainVisualizationFragment fragment;

    private ControllerPauseRunnable(MainVisualizationFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(MainVisualizationFragment fragment) {
        return new ControllerPauseRunnable(fragment);
    }

    @Override public void run() {
        fragment.onHighlightChanged(false);
    }
}
