package com.talrerel.osmose.android.activities.partchooser;

/**
 * Binds one fragment so MainVisualizationFragment.onSettingsClosed runs on it whenever run is called.
 */
final class ControllerSaveRunnable implements Runnable {
    private final MainVisualizationFragment fragment;

    private ControllerSaveRunnable(MainVisualizationFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(MainVisualizationFragment fragment) {
        return new ControllerSaveRunnable(fragment);
    }

    @Override public void run() {
        fragment.onSettingsClosed();
    }
}
