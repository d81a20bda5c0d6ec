/*
 * Defers MainVisualizationFragment.onHighlightChanged with a boolean chosen at creation; the value
 * is copied, so later changes by the caller do not reach run.
 */
package com.talrerel.osmose.android.activities.partchooser;

final class ControllerToggleRunnable implements Runnable {
    private final MainVisualizationFragment fragment;
    /**
     * Never flipped; each run passes this same value.
     */
    private final boolean flag;

    private ControllerToggleRunnable(MainVisualizationFragment fragment, boolean flag) {
        this.fragment = fragment;
        this.flag = flag;
    }

    public static Runnable create(MainVisualizationFragment fragment, boolean flag) {
        return new ControllerToggleRunnable(fragment, flag);
    }

    @Override public void run() {
        fragment.onHighlightChanged(flag);
    }
}
