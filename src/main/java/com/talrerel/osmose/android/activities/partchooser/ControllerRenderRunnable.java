package com.talrerel.osmose.android.activities.partchooser;

/**
 * Binds one fragment so MainVisualizationFragment.access$3100 can be invoked on it later.
 */
final class ControllerRenderRunnable implements Runnable {
    private final MainVisualizationFragment fragment;

    private ControllerRenderRunnable(MainVisualizationFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(MainVisualizationFragment fragment) {
        return new ControllerRenderRunnable(fragment);
    }

    @Override public void run() {
        MainVisualizationFragment.access$3100(fragment);
    }
}
