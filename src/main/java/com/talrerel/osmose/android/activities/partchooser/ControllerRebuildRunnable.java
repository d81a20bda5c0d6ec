package com.talrerel.osmose.android.activities.partchooser;

/**
 * Binds one fragment so MainVisualizationFragment.onThemesOpened can be invoked on it later.
 */
final class ControllerRebuildRunnable implements Runnable {
    private final MainVisualizationFragment fragment;

    private ControllerRebuildRunnable(MainVisualizationFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(MainVisualizationFragment fragment) {
        return new ControllerRebuildRunnable(fragment);
    }

    @Override public void run() {
        fragment.onThemesOpened();
    }
}
