package com.talrerel.osmose.android.ui.screens.catalog;

/**
 * Calls from the catalog presenter to the catalog screen that shows its navigation stack.
 */
public interface CatalogDisplayCallbacks {
    /**
     * Opens the search fields panel.
     */
    void onCommentsSelected();

    /**
     * Rebuilds the title from the navigation stack.
     */
    void updateTitle();
}
