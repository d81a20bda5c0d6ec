/*
 * Hands every click to the configuration view's onSave, reaching it through the fragment's
 * package-private presenter field, so it works only while that fragment is attached.
 */
package com.talrerel.osmose.android.activities.description;

import android.view.View;

final class AlbumClickListener implements View.OnClickListener {
    private final AlbumFragment fragment;

    private AlbumClickListener(final AlbumFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener create(final AlbumFragment fragment) {
        return new AlbumClickListener(fragment);
    }

    @Override
    public final void onClick(View v) {
        fragment.presenter.onSave();
    }
}
