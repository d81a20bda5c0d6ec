package com.talrerel.osmose.android.presentation.catalog.listeners;

/**
 * Told by the datasheet presenter when its draft holds the loaded configuration.
 */
public interface BackListener {
    /** Fills the view from the presenter's draft. */
    void loadContent();
}
