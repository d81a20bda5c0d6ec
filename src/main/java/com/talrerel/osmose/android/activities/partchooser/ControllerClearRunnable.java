package com.talrerel.osmose.android.activities.partchooser;

/**
 * Binds one fragment so MainVisualizationFragment.access$5100 runs on it whenever run is called.
 */
final class ControllerClearRunnable implements Runnable {
    private final MainVisualizationFragment fragment;

    private ControllerClearRunnable(MainVisualizationFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(MainVisualizationFragment fragment) {
        return new ControllerClearRunnable(fragment);
    }

    @Override public void run() {
        MainVisualizationFragment.access$5100(fragment);
    }
}
