package com.talrerel.osmose.android.util.recycler.item;

import eu.davidea.flexibleadapter.items.IFlexible;

/**
 * <h3>TypedItem</h3>
 * Extension of {@link IFlexible} for items typed as header, footer or value.
 *
 * @param <RAW> the type for implementation-specific item, which should be {@link Comparable}
 * @param <VH>  the Holder type associated to the Items.
 */
public interface TypedItem<RAW extends Comparable<RAW>, VH extends eu.davidea.viewholders.FlexibleViewHolder>
    extends IFlexible<VH>, Comparable<TypedItem<RAW, VH>> {

    RAW getValue();

    ItemType getType();

    /**
     * Implementations sort HEADER before OTHER before FOOTER, whatever the declaration order.
     */
    enum ItemType {
        FOOTER, HEADER, OTHER
    }

}
