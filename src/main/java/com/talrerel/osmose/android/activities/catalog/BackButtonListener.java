/*
 * Click listener for the catalog fragment's back button: every click calls the hosting activity's
 * onBackPressed, so the on-screen button and system back follow one path.
 */
package com.talrerel.osmose.android.activities.catalog;

import android.view.View;

final class BackButtonListener implements View.OnClickListener {
    private final CatalogFragment2 fragment;

    private BackButtonListener(final CatalogFragment2 fragment) {
        super();
        this.fragment = fragment;
    }

    public static View.OnClickListener create(final CatalogFragment2 fragment) {
        return new BackButtonListener(fragment);
    }

    @Override
    public final void onClick(final View v) {
        fragment.getActivity().onBackPressed();
    }
}
