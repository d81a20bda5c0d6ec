/*
 * Runnable that carries the fragment and its saved state, possibly null, so
 * CatalogFragment2.refreshState can run later. onCreateView schedules it through
 * ViewAnimations.runWhenLaidOut.
 */
package com.talrerel.osmose.android.activities.catalog;

import android.os.Bundle;

final class RefreshRunnable implements Runnable {

    private final CatalogFragment2 fragment;
    private final Bundle savedInstanceState;

    private RefreshRunnable(
        final CatalogFragment2 fragment,
        final Bundle savedInstanceState
    ) {
        super();
        this.fragment = fragment;
        this.savedInstanceState = savedInstanceState;
    }

    public static Runnable create(
        final CatalogFragment2 fragment,
        final Bundle savedInstanceState
    ) {
        return new RefreshRunnable(fragment, savedInstanceState);
    }

    @Override
    public final void run() {
        CatalogFragment2.refreshState(fragment, savedInstanceState);
    }
}
