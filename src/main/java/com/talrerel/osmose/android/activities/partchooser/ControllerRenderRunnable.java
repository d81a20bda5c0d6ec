/*
 * Packages MainVisualizationFragment.hideCameraFragment as a Runnable so the call can be queued
 * and run later on the bound fragment.
 */
package com.talrerel.osmose.android.activities.partchooser;

/**
 * Binds one fragment so MainVisualizationFragment.hideCameraFragment can be invoked on it later.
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
        // Takes no arguments; every run repeats the call on the same fragment.
        fragment.hideCameraFragment();
    }
}
