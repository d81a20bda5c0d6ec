package com.talrerel.osmose.android.activities.partchooser;

/**
 * Binds one fragment so MainVisualizationFragment.onCatalogReplaceClosed runs on it whenever run is called.
 */
final class ControllerClearRunnable implements Runnable {
    private final MainVisualizationFragment fragment;

    private ControllerClearRunnable(MainVisualizationFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(MainVisualizationFragment fragment) {
        return new ControllerClearRunnable(fragment);
    }

    @Override public void run() {
        fragment.onCatalogReplaceClosed();
    }
}
