package com.talrerel.osmose.android.activities.partchooser;

/**
 * Defers MainVisualizationFragment.access$4800 on the fragment fixed when created.
 */
final class ControllerHideRunnable implements Runnable {
    private final MainVisualizationFragment fragment;

    private ControllerHideRunnable(MainVisualizationFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(MainVisualizationFragment fragment) {
        return new ControllerHideRunnable(fragment);
    }

    @Override public void run() {
        MainVisualizationFragment.access$4800(fragment);
    }
}
