package com.talrerel.osmose.android.activities.partchooser;

/**
 * Each run repeats the same call, MainVisualizationFragment.onCaptureEnabled with the flag chosen when
 * created; running twice does not invert it.
 */
final class ControllerEnableRunnable implements Runnable {
    private final MainVisualizationFragment fragment;
    private final boolean flag;

    private ControllerEnableRunnable(MainVisualizationFragment fragment, boolean flag) {
        this.fragment = fragment;
        this.flag = flag;
    }

    public static Runnable create(MainVisualizationFragment fragment, boolean flag) {
        return new ControllerEnableRunnable(fragment, flag);
    }

    @Override public void run() {
        fragment.onCaptureEnabled(flag);
    }
}
