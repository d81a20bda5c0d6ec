/*
 * Packages MainVisualizationFragment.onProjectSaved as a Runnable so it can be queued and executed
 * later.
 */
package com.talrerel.osmose.android.activities.partchooser;

/**
 * Deferred call of MainVisualizationFragment.onProjectSaved on the fragment captured when created.
 */
final class ControllerUpdateRunnable implements Runnable {
    private final MainVisualizationFragment fragment;

    private ControllerUpdateRunnable(MainVisualizationFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(MainVisualizationFragment fragment) {
        return new ControllerUpdateRunnable(fragment);
    }

    @Override public void run() {
        // No arguments are captured beyond the fragment; repeated runs repeat the call.
        fragment.onProjectSaved();
    }
}
