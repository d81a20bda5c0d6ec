package com.talrerel.osmose.android.fragments.catalog.display;

/**
 * A catalog view showing search results, registered with the catalog presenter's addListener.
 */
public interface SearchResultsListener {
    /**
     * New search results are available: reload them in place.
     */
    void refresh();
}
