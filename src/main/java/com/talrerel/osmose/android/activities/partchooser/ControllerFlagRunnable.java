package com.talrerel.osmose.android.activities.partchooser;

/**
 * Snapshots the boolean when created, so later changes to the caller's value do not reach
 * MainVisualizationFragment.onLoadingChanged.
 */
final class ControllerFlagRunnable implements Runnable {
    private final MainVisualizationFragment fragment;
    private final boolean flag;

    private ControllerFlagRunnable(MainVisualizationFragment fragment, boolean flag) {
        this.fragment = fragment;
        this.flag = flag;
    }

    public static Runnable create(MainVisualizationFragment fragment, boolean flag) {
        return new ControllerFlagRunnable(fragment, flag);
    }

    @Override public void run() {
        fragment.onLoadingChanged(flag);
    }
}
