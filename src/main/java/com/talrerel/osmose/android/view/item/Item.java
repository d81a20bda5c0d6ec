package com.talrerel.osmose.android.view.item;

import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;

/**
 * A representation of a row in a list.
 */
public abstract class Item implements Serializable, Comparable {

    /**
     * Types of item.
     */
    public enum ItemType {
        BUTTONS,
        BUTTON_WITH_LABEL,
        DECIMAL,
        EDIT_TEXT,
        EMPTY,
        SLIDER,
        SPINNER,
        SUBTITLE,
        SWITCH,
        TEXT_VALUE,
        TITLE
    }

    /**
     * Ordering looks only at order, so two items with the same order compare as 0 even when their
     * types differ. A non-Item argument throws ClassCastException and null throws
     * NullPointerException.
     */
    @Override
    public int compareTo(Object object) {
        Item item = (Item) object;
        return ((Integer)this.order).compareTo(item.order);
    }

    /**
     * The kind of list item.
     */
    public final ItemType type;

    /**
     * The order of the item.
     */
    private final int order;

    /**
     * Creates an item.
     *
     * @param type The kind of list item.
     * @param order The order of the item.
     */
    public Item(final ItemType type, final int order) {
        this.type = type;
        this.order = order;
    }

    /**
     * Refreshes data associated with the item.
     */
    public void refresh(){
        // Default empty implementation
    }

    @Override
    public boolean equals(final Object obj) {
        // Exact class match, so a subclass instance never equals an instance of another class with
        // the same type and order. A null type throws here.
        return
                obj != null && obj.getClass() == this.getClass() &&
                        this.type.equals(((Item)obj).type) &&
                        this.order == ((Item)obj).order;
    }

    @Override
    public int hashCode() {
        // Folds in the same two fields equals compares, so equal items hash alike.
        int result = 0;
        result = ObjectUtils.hash(result, type);
        result = ObjectUtils.hash(result, order);
        return result;
    }

    /**
     * Supplies boolean values to items.
     */
    public interface BooleanSupplier {
        /**
         * Called again after every user change and on refresh, so it must return the current
         * state, not a value captured once.
         */
        boolean get();
    }

    /**
     * Supplies double values to items.
     */
    public interface DoubleSupplier {
        double get();
    }

    /**
     * Supplies integer values to items.
     */
    public interface IntSupplier {
        int get();
    }

    /**
     * Supplies string values to items.
     */
    public interface StringSupplier {
        String get();
    }

}
