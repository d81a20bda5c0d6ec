package com.talrerel.osmose.android.activities.partchooser;

/**
 * Binds a fragment when created so MainVisualizationFragment.refreshControls can be invoked on it
 * later.
 */
final class ControllerRefreshRunnable implements Runnable {
    private final MainVisualizationFragment fragment;

    private ControllerRefreshRunnable(MainVisualizationFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(MainVisualizationFragment fragment) {
        return new ControllerRefreshRunnable(fragment);
    }

    @Override public void run() {
        fragment.refreshControls();
    }
}
