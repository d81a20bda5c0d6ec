package com.talrerel.osmose.android.activities.catalog;

import android.view.View;

import com.talrerel.osmose.android.navigation.CatalogDisplayState;

/**
 * Holds the state given at the last button update; a click passes that state to the controller's
 * showSearchResults, not the live stack top.
 */
final class SearchClickListener implements View.OnClickListener {
    private final CatalogFragment2 fragment;
    private final CatalogDisplayState state;

    private SearchClickListener(
        final CatalogFragment2 fragment,
        final CatalogDisplayState state
    ) {
        super();
        this.fragment = fragment;
        this.state = state;
    }

    public static View.OnClickListener create(
        final CatalogFragment2 fragment,
        final CatalogDisplayState state
    ) {
        return new SearchClickListener(fragment, state);
    }

    @Override
    public final void onClick(final View v) {
        fragment.controller.showSearchResults(state);
    }
}
