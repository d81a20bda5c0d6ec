/*
 * Packages MainVisualizationFragment.onConfigurationClosed as a Runnable for later execution; each
 * run repeats the same call.
 */
package com.talrerel.osmose.android.activities.partchooser;

/**
 * Defers MainVisualizationFragment.onConfigurationClosed on the fragment fixed when created.
 */
final class ControllerHideRunnable implements Runnable {
    /**
     * Held strongly for the runnable's lifetime; run takes no other input.
     */
    private final MainVisualizationFragment fragment;

    private ControllerHideRunnable(MainVisualizationFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(MainVisualizationFragment fragment) {
        return new ControllerHideRunnable(fragment);
    }

    @Override public void run() {
        fragment.onConfigurationClosed();
    }
}
