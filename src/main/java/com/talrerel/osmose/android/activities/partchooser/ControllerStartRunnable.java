package com.talrerel.osmose.android.activities.partchooser;

/**
 * Binds one fragment so MainVisualizationFragment.access$4600 can be invoked on it later.
 */
final class ControllerStartRunnable implements Runnable {
    private final MainVisualizationFragment fragment;

    private ControllerStartRunnable(MainVisualizationFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(MainVisualizationFragment fragment) {
        return new ControllerStartRunnable(fragment);
    }

    @Override public void run() {
        MainVisualizationFragment.access$4600(fragment);
    }
}
