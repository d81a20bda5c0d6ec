package com.talrerel.osmose.android.mvp.screens;

/**
 * Represents a view displaying a list of items.
 *
 * @param <ITEM> The item type.
 */
public interface ItemListView<ITEM> {
    /**
     * Replaces the item at position. Call notifyChanged to report the change.
     */
    void setItemAt(ITEM item, int position);

    void notifyChanged();

    boolean shouldReloadState();
}
