/*
 * Click listener for the empty-bookmarks button. Each click starts CatalogActivity from the bound
 * fragment's activity, with the startup display state built from that fragment's context.
 */
package com.talrerel.osmose.android.activities.fragments;

import android.view.View;

import com.talrerel.osmose.android.activities.CatalogActivity;
import com.talrerel.osmose.android.navigation.CatalogDisplayState;

final class EmptyButtonClickListener implements View.OnClickListener {
    private final BookmarksFragment fragment;

    private EmptyButtonClickListener(BookmarksFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener of(BookmarksFragment fragment) {
        return new EmptyButtonClickListener(fragment);
    }

    @Override
    public final void onClick(View v) {
        CatalogActivity.start(this.fragment.getActivity(), CatalogDisplayState.forStartup(this.fragment.getContext()));
    }
}
