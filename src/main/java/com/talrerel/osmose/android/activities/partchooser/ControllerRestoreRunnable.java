package com.talrerel.osmose.android.activities.partchooser;

/**
 * Holds only the fragment; run calls MainVisualizationFragment.onThemesClosed on it each time.
 */
final class ControllerRestoreRunnable implements Runnable {
    private final MainVisualizationFragment fragment;

    private ControllerRestoreRunnable(MainVisualizationFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(MainVisualizationFragment fragment) {
        return new ControllerRestoreRunnable(fragment);
    }

    @Override public void run() {
        fragment.onThemesClosed();
    }
}
