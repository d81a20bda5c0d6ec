package com.talrerel.osmose.android.util.recycler.item;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.util.List;

/**
 * <h3>AbstractTypedItem</h3>
 * <p/>
 *
 * @param <RAW> the type for implementation-specific item, which should be {@link Comparable}
 * @param <VH>  the Holder type associated to the Items.
 */
public abstract class AbstractTypedItem<RAW extends Comparable<RAW>, VH extends eu.davidea.viewholders.FlexibleViewHolder>
    extends eu.davidea.flexibleadapter.items.AbstractHeaderItem
    implements TypedItem {

    public final RAW value;
    private final ItemType type;
    private final int height;

    /**
     * Header or footer with no value. The height is written into the item view's layout params on
     * every bind.
     */
    public AbstractTypedItem(final boolean isFooter, final int height) {
        this(isFooter ? ItemType.FOOTER : ItemType.HEADER, null, height);
    }

    /**
     * Value item. The height of 0 is never applied, because value items go through bindHolder
     * instead.
     */
    public AbstractTypedItem(final RAW value) {
        this(ItemType.OTHER, value, 0);
    }

    /**
     * General constructor.
     */
    private AbstractTypedItem(
        final ItemType type,
        final RAW value,
        final int height
    ) {
        this.type = type;
        this.value = value;
        this.height = height;
    }

    @Override
    public final int getLayoutRes() {
        // Header and footer use fixed shared layouts. These ids are also RecyclerUtils' default
        // full-span types.
        final int layoutResId;
        switch (this.type) {
            case FOOTER: {
                layoutResId = R.layout.utils_list_footer;
                break;
            }
            case HEADER: {
                layoutResId = R.layout.utils_list_header;
                break;
            }
            default: {
                layoutResId = this.getLayoutResId();
                break;
            }
        }
        return layoutResId;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(final View view, final eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        final RecyclerView.ViewHolder holder;
        switch (this.type) {
            case FOOTER:
            case HEADER: {
                holder = this.createHolder(adapter, view);
                break;
            }
            default: {
                holder = this.createValueHolder(adapter, view);
                break;
            }
        }
        return holder;
    }

    @Override
    public void bindViewHolder(
        final eu.davidea.flexibleadapter.FlexibleAdapter adapter,
        final RecyclerView.ViewHolder vhObject,
        final int position,
        final List payloads
    ) {
        // Unchecked cast. The holder must be the VH returned by createHolder or createValueHolder.
        final VH holder = (VH) vhObject;
        switch (this.type) {
            case FOOTER:
            case HEADER: {
                // Only the height is replaced. The width and other layout params stay as inflated.
                final ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
                params.height = this.height;
                holder.itemView.setLayoutParams(params);
                break;
            }
            default: {
                this.bindHolder(adapter, holder, position, payloads);
                break;
            }
        }
    }

    @Override
    public final RAW getValue() {
        return this.value;
    }

    @Override
    public final ItemType getType() {
        return this.type;
    }

    // ---------------- Implements Equals and compareTo ---------------- //

    @Override
    public int compareTo(Object o) {
        // o must be a TypedItem, or this throws ClassCastException. For example, HEADER vs OTHER
        // gives -1, OTHER vs FOOTER gives -1, and two HEADERs give 0.
        final TypedItem<RAW, VH> other = (TypedItem<RAW, VH>) o;
        int result = 0;
        if (this.type == other.getType()) {
            if (this.type == ItemType.OTHER) {
                // Reached only when both are OTHER, so the header and footer null value is never
                // compared. Value items need a non-null value.
                result = this.value.compareTo(other.getValue());
            } else {
                result = 0;
            }
        } else {
            if (this.type == ItemType.HEADER) {
                result = -1;
            } else if (this.type == ItemType.FOOTER) {
                result = 1;
            } else {
                if (other.getType() == ItemType.HEADER) {
                    result = 1;
                } else if (other.getType() == ItemType.FOOTER) {
                    result = -1;
                }
            }
        }
        return result;
    }

    @Override
    public boolean equals(final Object o) {
        // Type, value and height must all match. A header of height 10 is not equal to one of
        // height 20. A different class gives false, not an exception.
        boolean result = false;
        if (o != null) {
            try {
                final AbstractTypedItem<RAW, VH> other = (AbstractTypedItem<RAW, VH>) o;
                if (ObjectUtils.equal(this.type, other.type)
                    && ObjectUtils.equal(this.value, other.value)
                    && ObjectUtils.equal(this.height, other.height)) {
                    result = true;
                }
            } catch (final ClassCastException ignored) {
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal items hash alike.
        int hash = ObjectUtils.hash(0, this.type);
        hash = ObjectUtils.hash(hash, this.value);
        hash = ObjectUtils.hash(hash, this.height);
        return hash;
    }

    // ---------------- To override ---------------- //

    /**
     * To create a {@link VH} for a header or footer item.
     *
     * @param adapter the adapter associated to this item
     * @param view    the {@link View} inflated view
     * @return the {@link VH} to associated with this Item
     */
    public abstract VH createHolder(final eu.davidea.flexibleadapter.FlexibleAdapter adapter, final View view);

    /**
     * Bind the given {@link VH} with the given data in {@code filterObject}.
     * <p/>
     *
     * @param adapter   the adapter associated to this item
     * @param holder    the {@link VH} to bind
     * @param position  the relative position in list
     * @param filterObject the payloads List, if some {@code filterObject} is passed to update.
     */
    public abstract void bindHolder(final eu.davidea.flexibleadapter.FlexibleAdapter adapter, final VH holder, final int position, final List filterObject);

    /**
     * Creates the {@link VH} associated to a value item.
     *
     * @param adapter the adapter associated to this item
     * @param view the {@link View} inflated view
     *
     * @return The associated view holder
     */
    public abstract VH createValueHolder(final eu.davidea.flexibleadapter.FlexibleAdapter adapter, final View view);

    /**
     * Returns the layout of a value item.
     */
    public abstract int getLayoutResId();

}
