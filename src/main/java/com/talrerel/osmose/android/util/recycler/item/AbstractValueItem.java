package com.talrerel.osmose.android.util.recycler.item;

import com.talrerel.osmose.core.util.ObjectUtils;

/**
 * <h3>AbstractValueItem</h3>
 * Extension of {@link eu.davidea.flexibleadapter.items.AbstractExpandableItem}.
 * <ul>
 * <li>Headers are of type {@link AbstractHeaderItem}.</li>
 * <li>Values are defined in this class.</li>
 * </ul>
 *
 * @param <RAW> the type for implementation-specific item, which should be {@link Comparable}
 * @param <VH>  the Holder type associated to the Items.
 * @param <S> the header type associated to the items.
 */
public abstract class AbstractValueItem<RAW extends Comparable<RAW>, VH extends eu.davidea.viewholders.ExpandableViewHolder, S extends AbstractHeaderItem>
    extends eu.davidea.flexibleadapter.items.AbstractExpandableItem<VH, S>
    implements TypedItem {

    public final RAW value;

    /**
     * {@link AbstractValueItem} constructor.
     */
    public AbstractValueItem(final RAW value) {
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
        // Compares values only. o must be a TypedItem whose value is non-null and of the same RAW
        // type.
        final TypedItem<RAW, VH> other = (TypedItem<RAW, VH>) o;
        return this.value.compareTo(other.getValue());
    }

    @Override
    public boolean equals(final Object o) {
        // Equality is by value alone. Any exception from the cast or the comparison yields false.
        boolean result = false;
        if (o != null) {
            try {
                final AbstractValueItem<RAW, VH, S> other = (AbstractValueItem<RAW, VH, S>) o;
                if (ObjectUtils.equal(this.value, other.value)) {
                    result = true;
                }
            } catch (final Exception ignored) {
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // value must be non-null, or hashing throws. This matches equals, which compares only
        // value.
        return this.value.hashCode();
    }

}
