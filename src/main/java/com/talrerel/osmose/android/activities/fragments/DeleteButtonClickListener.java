/*
 * Click listener bound to one BookmarksFragment. It hands each click, with the clicked view, to
 * deleteSelectedBookmarks, which removes the current selection from the bookmarks.
 */
package com.talrerel.osmose.android.activities.fragments;

import android.view.View;

final class DeleteButtonClickListener implements View.OnClickListener {
    private final BookmarksFragment fragment;

    private DeleteButtonClickListener(BookmarksFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener of(final BookmarksFragment fragment) {
        return new DeleteButtonClickListener(fragment);
    }

    @Override
    public final void onClick(View v) {
        BookmarksFragment.deleteSelectedBookmarks(this.fragment, v);
    }
}
