package com.talrerel.osmose.android.activities.partchooser;

/**
 * Defers MainVisualizationFragment.onProjectEditionClosed on the fragment fixed when created; run may repeat
 * it.
 */
final class ControllerRecycleRunnable implements Runnable {
    private final MainVisualizationFragment fragment;

    private ControllerRecycleRunnable(MainVisualizationFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(MainVisualizationFragment fragment) {
        return new ControllerRecycleRunnable(fragment);
    }

    @Override public void run() {
        fragment.onProjectEditionClosed();
    }
}
