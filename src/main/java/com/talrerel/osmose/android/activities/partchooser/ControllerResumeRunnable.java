package com.talrerel.osmose.android.activities.partchooser;

/**
 * Holds only the fragment; each run calls MainVisualizationFragment.showCameraFragment on that same
 * instance.
 */
final class ControllerResumeRunnable implements Runnable {
    private final MainVisualizationFragment fragment;

    private ControllerResumeRunnable(MainVisualizationFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(MainVisualizationFragment fragment) {
        return new ControllerResumeRunnable(fragment);
    }

    @Override public void run() {
        fragment.showCameraFragment();
    }
}
