/*
 * Queues MainVisualizationFragment.onProjectEditionOpened as a Runnable on the fragment fixed at
 * creation.
 */
package com.talrerel.osmose.android.activities.partchooser;

/**
 * Holds only the fragment; run calls MainVisualizationFragment.onProjectEditionOpened on it each time.
 */
final class ControllerShowRunnable implements Runnable {
    /**
     * Final and set only by the constructor, so every run targets the same fragment instance.
     */
    private final MainVisualizationFragment fragment;

    private ControllerShowRunnable(MainVisualizationFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(MainVisualizationFragment fragment) {
        return new ControllerShowRunnable(fragment);
    }

    @Override public void run() {
        fragment.onProjectEditionOpened();
    }
}
