package com.talrerel.osmose.android.activities.partchooser;

/**
 * Defers MainVisualizationFragment.onFileClosed on the fragment captured when created; run may
 * repeat it.
 */
final class ControllerLoadRunnable implements Runnable {
    private final MainVisualizationFragment fragment;

    private ControllerLoadRunnable(MainVisualizationFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(MainVisualizationFragment fragment) {
        return new ControllerLoadRunnable(fragment);
    }

    @Override public void run() {
        fragment.onFileClosed();
    }
}
