package com.talrerel.osmose.android.mvp.screens;

/**
 * Receives search interactions.
 */
public interface SearchListener {
    /**
     * Called when the query text has changed.
     *
     * @param newQuery The search query.
     */
    void onQueryChanged(String newQuery);

    /**
     * Called when the search view opens.
     */
    void onSearchOpen();

    void onSearchClose();
}
