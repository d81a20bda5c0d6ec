/*
 * Wraps MainVisualizationFragment.onScreenshotatorOpened in a Runnable so callers can post the
 * call for later execution.
 */
package com.talrerel.osmose.android.activities.partchooser;

/**
 * Binds one fragment so MainVisualizationFragment.onScreenshotatorOpened can be invoked on it later.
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
        // Nothing beyond the fragment is captured; every run repeats the call on that same
        // fragment.
        fragment.onScreenshotatorOpened();
    }
}
