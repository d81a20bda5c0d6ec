package com.talrerel.osmose.android.util.recycler.item;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.core.util.ObjectUtils;

import eu.davidea.flexibleadapter.items.IHeader;

import java.util.List;

/**
 * <h3>AbstractHeaderItem</h3>
 * Extension of {@link eu.davidea.flexibleadapter.items.AbstractSectionableItem}.
 * <ul>
 * <li>Values are defined in this class.</li>
 * </ul>
 *
 * @param <RAW> the type for implementation-specific item, which should be {@link Comparable}
 * @param <VH>  the Holder type associated to the Items.
 * @param <H>   the {@link i} holder header type.
 */
public abstract class AbstractHeaderItem<RAW extends Comparable<RAW>, VH extends eu.davidea.viewholders.FlexibleViewHolder, H extends IHeader>
    extends eu.davidea.flexibleadapter.items.AbstractSectionableItem
    implements TypedItem {

    private final ItemType type;
    /**
     * Public and mutable. Changing it alters hashCode, so do not change it while the item sits in
     * a hashed collection.
     */
    public RAW value;
    private final int height;

    /**
     * Header or footer with a null value and a null header passed to the superclass. The height is
     * applied on bind.
     */
    public AbstractHeaderItem(final boolean isFooter, final int height) {
        this(isFooter ? ItemType.FOOTER : ItemType.HEADER, null, null, height);
    }

    /**
     * Value item attached to the given header. Its height stays 0 and is never applied.
     */
    public AbstractHeaderItem(final RAW value, final H header) {
        this(ItemType.OTHER, value, header, 0);
    }

    private AbstractHeaderItem(final ItemType type, final RAW value, final H header, final int height) {
        super(header);
        this.type = type;
        this.height = height;
        this.value = value;
    }

    @Override
    public final int getLayoutRes() {
        // Same fixed header and footer layouts as AbstractTypedItem. Value items supply their own
        // layout.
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
        final List filterObject
    ) {
        // Unchecked cast. The holder must come from createHolder or createValueHolder.
        final VH vholder = (VH) vhObject;
        switch (this.type) {
            case FOOTER:
            case HEADER: {
                // Only the height is replaced. Other layout params stay as inflated.
                final ViewGroup.LayoutParams params = vholder.itemView.getLayoutParams();
                params.height = this.height;
                vholder.itemView.setLayoutParams(params);
                break;
            }
            default: {
                this.bindHolder(adapter, vholder, position, filterObject);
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
        // o must be a TypedItem. HEADER sorts first and FOOTER last, and two headers or two
        // footers compare as 0.
        final TypedItem<RAW, VH> other = (TypedItem<RAW, VH>) o;
        int result = 0;
        if (this.type == other.getType()) {
            if (this.type == ItemType.OTHER) {
                // Both items are OTHER here, so their values must be non-null.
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
        // Unlike AbstractTypedItem, height is ignored. Headers of different heights are equal.
        boolean result = false;
        if (o != null) {
            try {
                final AbstractHeaderItem<RAW, VH, H> other = (AbstractHeaderItem<RAW, VH, H>) o;
                if (ObjectUtils.equal(this.type, other.type)
                    && ObjectUtils.equal(this.value, other.value)) {
                    result = true;
                }
            } catch (final ClassCastException ignored) {
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Combines type and value, matching equals. Height is left out, as in equals.
        return ObjectUtils.hash(ObjectUtils.hash(0, this.type), this.value);
    }

    // ---------------- To override ---------------- //

    /**
     * To create a {@link VH} for a header or footer item.
     *
     * @param adapter The adapter associated to this item
     * @param view    The {@link View} inflated view
     *
     * @return The associated view holder
     */
    public abstract VH createHolder(final eu.davidea.flexibleadapter.FlexibleAdapter adapter, final View view);

    /**
     * Bind the given {@link VH} with the given data in {@code filterObject}.
     *
     * @param adapter   the adapter associated to this item
     * @param holder    the {@link VH} to bind
     * @param position  the relative position in list
     * @param filterObject the payloads List, if some {@code filterObject} is passed to update.
     */
    public abstract void bindHolder(final eu.davidea.flexibleadapter.FlexibleAdapter adapter, final VH holder, final int position, final List filterObject);

    /**
     * Returns the layout of a value item.
     */
    public abstract int getLayoutResId();

    /**
     * Creates the {@link VH} associated to a value item.
     *
     * @param adapter the adapter associated to this item
     * @param view the {@link View} inflated view
     *
     * @return The associated view holder
     */
    public abstract VH createValueHolder(final eu.davidea.flexibleadapter.FlexibleAdapter adapter, final View view);

}
