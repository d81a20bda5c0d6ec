package com.talrerel.osmose.android.listeners;

/**
 * A screen with a search view that can be shown or hidden.
 */
public interface SearchableView {
    void setSearchVisible(boolean visible);
}
