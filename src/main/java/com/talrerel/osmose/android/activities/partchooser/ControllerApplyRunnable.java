package com.talrerel.osmose.android.activities.partchooser;

/**
 * Defers MainVisualizationFragment.access$5700 on the fragment captured when created; nothing else
 * is held.
 */
final class ControllerApplyRunnable implements Runnable {
    private final MainVisualizationFragment fragment;

    private ControllerApplyRunnable(MainVisualizationFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(MainVisualizationFragment fragment) {
        return new ControllerApplyRunnable(fragment);
    }

    @Override public void run() {
        MainVisualizationFragment.access$5700(fragment);
    }
}
