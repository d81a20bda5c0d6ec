package com.talrerel.osmose.android.mvp.screens;

/**
 * Passes an item to some view.
 *
 * @param <ITEM> The item type.
 */
public interface ItemConsumer<ITEM> {
    /**
     * Receives one item.
     */
    void accept(ITEM item);
}
