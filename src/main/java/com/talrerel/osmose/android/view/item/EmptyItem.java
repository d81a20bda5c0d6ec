package com.talrerel.osmose.android.view.item;

/**
 * An empty view.
 */
public final class EmptyItem extends Item {

    /**
     * Creates an EmptyItem.
     *
     * @param orderNumber The item's number.
     */
    public EmptyItem(final int orderNumber) {
        // Equality, hash and ordering come only from type and order.
        super(ItemType.EMPTY, orderNumber);
    }

}
