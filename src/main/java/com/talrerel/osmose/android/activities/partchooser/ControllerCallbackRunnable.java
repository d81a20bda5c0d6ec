package com.talrerel.osmose.android.activities.partchooser;

/**
 * Pairs a fragment with a callback Runnable; this class never runs callback itself, it only passes
 * it to MainVisualizationFragment.runAttached.
 */
final class ControllerCallbackRunnable implements Runnable {
    private final MainVisualizationFragment fragment;
    private final Runnable callback;

    private ControllerCallbackRunnable(MainVisualizationFragment fragment, Runnable callback) {
        this.fragment = fragment;
        this.callback = callback;
    }

    public static Runnable create(MainVisualizationFragment fragment, Runnable callback) {
        return new ControllerCallbackRunnable(fragment, callback);
    }

    @Override public void run() {
        fragment.runAttached(callback);
    }
}
