package com.talrerel.osmose.android.util.recycler.item;

import com.talrerel.osmose.core.util.ObjectUtils;

/**
 * <h3>AbstractSimpleItem</h3>
 * <p/>
 * Extension of {@link eu.davidea.flexibleadapter.items.AbstractFlexibleItem}.
 * <ul>
 * <li>Values are defined in this class.</li>
 * </ul>
 *
 * @param <RAW> the type for implementation-specific item, which should be {@link Comparable}
 * @param <VH>  the Holder type associated to the Items.
 */
public abstract class AbstractSimpleItem<RAW extends Comparable<RAW>, VH extends eu.davidea.viewholders.FlexibleViewHolder>
    extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem<VH>
    implements TypedItem {

    public final RAW value;

    /**
     * {@link AbstractSimpleItem} constructor.
     */
    public AbstractSimpleItem(final RAW value) {
        this.value = value;
    }

    // ---------------- Getters ---------------- //

    public final RAW getValue() {
        return this.value;
    }

    @Override
    public final ItemType getType() {
        return ItemType.OTHER;
    }

    // ---------------- Implements Equals and compareTo ---------------- //

    @Override
    public int compareTo(Object o) {
        final TypedItem<RAW, VH> other = (TypedItem<RAW, VH>) o;
        return this.value.compareTo(other.getValue());
    }

    @Override
    public boolean equals(final Object o) {
        boolean result = false;
        if (o != null) {
            try {
                // Only an item of the same class with an equal value counts as equal, so that
                // equals stays symmetric.
                if (o.getClass() == this.getClass()) {
                    final TypedItem<RAW, VH> other = (TypedItem<RAW, VH>) o;
                    if (ObjectUtils.equal(ItemType.OTHER, other.getType())
                        && ObjectUtils.equal(this.value, other.getValue())) {
                        result = true;
                    }
                }
            } catch (final Exception ignored) {
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // value must be non-null. The hash depends on value only, like equals.
        return this.value.hashCode();
    }

}
