package com.talrerel.osmose.android.activities.partchooser;

/**
 * Binds one fragment so MainVisualizationFragment.refreshControls runs on it whenever run is called,
 * possibly repeatedly.
 */
final class ControllerRefreshViewRunnable implements Runnable {
    private final MainVisualizationFragment fragment;

    private ControllerRefreshViewRunnable(MainVisualizationFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(MainVisualizationFragment fragment) {
        return new ControllerRefreshViewRunnable(fragment);
    }

    @Override public void run() {
        fragment.refreshControls();
    }
}
