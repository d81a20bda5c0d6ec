package com.talrerel.osmose.android.activities.partchooser;

/**
 * The int index is copied when created and is not range-checked here before
 * VisualizationFragment2.animateOccultation receives it.
 */
final class ControllerIndexRunnable implements Runnable {
    private final VisualizationFragment2 fragment;
    private final int index;

    private ControllerIndexRunnable(VisualizationFragment2 fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    public static Runnable create(VisualizationFragment2 fragment, int index) {
        return new ControllerIndexRunnable(fragment, index);
    }

    @Override public void run() {
        VisualizationFragment2.animateOccultation(fragment, index);
    }
}
