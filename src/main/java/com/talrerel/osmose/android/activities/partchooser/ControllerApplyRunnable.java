package com.talrerel.osmose.android.activities.partchooser;

/**
 * Defers MainVisualizationFragment.onSettingsOpened on the fragment captured when created; nothing else
 * is held.
 */
final class ControllerApplyRunnable implements Runnable {
    private final MainVisualizationFragment fragment;

    private ControllerApplyRunnable(MainVisualizationFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(MainVisualizationFragment fragment) {
        return new ControllerApplyRunnable(fragment);
    }

    @Override public void run() {
        fragment.onSettingsOpened();
    }
}
