/*
 * Delays a call to MainVisualizationFragment.onCatalogOpened, passing the fragment and two
 * Optionals fixed when created.
 */
package com.talrerel.osmose.android.activities.partchooser;

import com.google.common.base.Optional;

/**
 * Holds two raw Guava Optionals with unchecked element types; they reach
 * MainVisualizationFragment.onCatalogOpened in the order first, then second.
 */
final class ControllerOptionalRunnable implements Runnable {
    private final MainVisualizationFragment fragment;
    /**
     * Stored as given; nothing here checks for null or presence, so an absent Optional reaches
     * onCatalogOpened unchanged.
     */
    private final Optional first;
    private final Optional second;

    private ControllerOptionalRunnable(
            MainVisualizationFragment fragment,
            Optional first,
            Optional second) {
        this.fragment = fragment;
        this.first = first;
        this.second = second;
    }

    public static Runnable create(
            MainVisualizationFragment fragment,
            Optional first,
            Optional second) {
        return new ControllerOptionalRunnable(fragment, first, second);
    }

    @Override public void run() {
        // Each run repeats this call with the same two Optionals.
        fragment.onCatalogOpened(first, second);
    }
}
