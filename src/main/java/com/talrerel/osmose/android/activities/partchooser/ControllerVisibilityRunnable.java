package com.talrerel.osmose.android.activities.partchooser;

/**
 * Freezes the boolean when created and hands it, with the fragment, to
 * MainVisualizationFragment.onHighlightChanged on every run.
 */
final class ControllerVisibilityRunnable implements Runnable {
    private final MainVisualizationFragment fragment;
    private final boolean flag;

    private ControllerVisibilityRunnable(MainVisualizationFragment fragment, boolean flag) {
        this.fragment = fragment;
        this.flag = flag;
    }

    public static Runnable create(MainVisualizationFragment fragment, boolean flag) {
        return new ControllerVisibilityRunnable(fragment, flag);
    }

    @Override public void run() {
        fragment.onHighlightChanged(flag);
    }
}
