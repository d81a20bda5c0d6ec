package com.talrerel.osmose.android.activities.partchooser;

/**
 * Holds only the fragment; each run calls MainVisualizationFragment.access$4400 on that same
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
        MainVisualizationFragment.access$4400(fragment);
    }
}
