package com.talrerel.osmose.android.activities.partchooser;

/**
 * Holds only the fragment; each run calls MainVisualizationFragment.refreshControls on that same
 * instance.
 */
final class ControllerSwitchRunnable implements Runnable {
    private final MainVisualizationFragment fragment;

    private ControllerSwitchRunnable(MainVisualizationFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(MainVisualizationFragment fragment) {
        return new ControllerSwitchRunnable(fragment);
    }

    @Override public void run() {
        fragment.refreshControls();
    }
}
