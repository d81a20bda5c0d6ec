package com.talrerel.osmose.android.activities.partchooser;

/**
 * Holds only the fragment; each run calls MainVisualizationFragment.onScreenshotatorClosed on that same
 * instance.
 */
final class ControllerStopRunnable implements Runnable {
    private final MainVisualizationFragment fragment;

    private ControllerStopRunnable(MainVisualizationFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(MainVisualizationFragment fragment) {
        return new ControllerStopRunnable(fragment);
    }

    @Override public void run() {
        fragment.onScreenshotatorClosed();
    }
}
