package com.talrerel.osmose.android.activities.partchooser;

/**
 * Holds only the fragment; run invokes MainVisualizationFragment.onCatalogClosed on it each time.
 */
final class ControllerCloseRunnable implements Runnable {
    private final MainVisualizationFragment fragment;

    private ControllerCloseRunnable(MainVisualizationFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(MainVisualizationFragment fragment) {
        return new ControllerCloseRunnable(fragment);
    }

    @Override public void run() {
        fragment.onCatalogClosed();
    }
}
