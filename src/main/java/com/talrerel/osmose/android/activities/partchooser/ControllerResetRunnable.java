package com.talrerel.osmose.android.activities.partchooser;

/**
 * Defers MainVisualizationFragment.onPoiClosed on the fragment bound when created; nothing else is
 * captured.
 */
final class ControllerResetRunnable implements Runnable {
    private final MainVisualizationFragment fragment;

    private ControllerResetRunnable(MainVisualizationFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(MainVisualizationFragment fragment) {
        return new ControllerResetRunnable(fragment);
    }

    @Override public void run() {
        fragment.onPoiClosed();
    }
}
