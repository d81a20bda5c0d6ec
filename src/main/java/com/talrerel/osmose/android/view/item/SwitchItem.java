package com.talrerel.osmose.android.view.item;

import android.widget.CompoundButton.OnCheckedChangeListener;

/**
 * An item with a switch.
 */
public class SwitchItem extends Item {

    /**
     * The label to display.
     */
    public final String label;

    /**
     * The switch's checked change listener.
     */
    public final OnCheckedChangeListener listener;

    /**
     * Whether the switch was checked.
     */
    public boolean checked;

    /**
     * Stores a function which accesses this item's checked state. This is useful to resynchronize the item's
     * checked state after some parameters have changed.
     */
    private final BooleanSupplier checkedSupplier;

    /**
     * Creates a SwitchItem.
     *
     * @param orderNumber The row's number.
     * @param label The label to display.
     * @param checkedSupplier Supplies whether the switch is checked.
     * @param listener The listener that intercepts toggle state changes.
     */
    public SwitchItem(
            final int orderNumber,
            final String label,
            final BooleanSupplier checkedSupplier,
            final OnCheckedChangeListener listener) {
        // checked and label are set before the listener is created, although the listener only
        // reads the item when a change fires.
        super(ItemType.SWITCH, orderNumber);

        this.checkedSupplier = checkedSupplier;

        this.checked = checkedSupplier.get();

        this.label = label;
        // Passes this from within the constructor. create only stores the reference, and the item
        // is read on later change events after construction has finished.
        this.listener = CheckedChangeListener.create(this, listener, checkedSupplier);
    }

    /**
     * Refreshes the value of the item.
     */
    @Override
    public final void refresh() {
        this.checked = this.checkedSupplier.get();
    }

    /**
     * listener is a new CheckedChangeListener for each item that compares by identity, so
     * separately built switches never compare equal.
     */
    @Override
    public boolean equals(final Object obj) {
        // Automatically checks type
        return super.equals(obj) &&
                (obj != null && obj.getClass() == SwitchItem.class) &&
                this.label.equals(((SwitchItem)obj).label) &&
                this.checkedSupplier == ((SwitchItem)obj).checkedSupplier &&
                (this.listener == null ?
                        ((SwitchItem)obj).listener == null :
                        this.listener.equals(((SwitchItem)obj).listener));
    }

    @Override
    public int hashCode() {
        // label and checkedSupplier must be non-null or hashing throws NullPointerException.
        int result = super.hashCode();
        result = 31 * result + label.hashCode();
        result = 31 * result + (checkedSupplier.hashCode());
        result = 31 * result + (listener != null ? listener.hashCode() : 0);
        return result;
    }

}
