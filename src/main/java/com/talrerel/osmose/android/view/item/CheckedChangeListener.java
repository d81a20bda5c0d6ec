package com.talrerel.osmose.android.view.item;

import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

/**
 * Internal listener that keeps the state of the Item in check.
 */
final class CheckedChangeListener implements OnCheckedChangeListener {

    /**
     * The item whose checked field is kept in sync.
     */
    private final SwitchItem item;

    /**
     * The wrapped checked change listener.
     */
    private final OnCheckedChangeListener listener;

    /**
     * Stores a function which accesses this item's value. This is useful to resynchronize the item's value after some
     * parameters have changed.
     */
    private final Item.BooleanSupplier checkedSupplier;

    /**
     * Creates a new CheckedChangeListener.
     *
     * @param item The parent item.
     * @param listener The listener that intercepts state events.
     * @param checkedSupplier Supplies the checked state of the switch.
     */
    private CheckedChangeListener(
            final SwitchItem item,
            final OnCheckedChangeListener listener,
            final Item.BooleanSupplier checkedSupplier) {
        this.item = item;
        this.listener = listener;
        this.checkedSupplier = checkedSupplier;
    }

    /**
     * Creates a new OnCheckedChangeListener that preserves the Item's state.
     *
     * @param item The parent Item.
     * @param listener The listener that intercepts state events.
     * @param checkedSupplier Supplies the checked state of the switch.
     */
    public static OnCheckedChangeListener create(
            final SwitchItem item,
            final OnCheckedChangeListener listener,
            final Item.BooleanSupplier checkedSupplier) {
        // Hidden behind a factory so callers see only the platform listener type.
        return new CheckedChangeListener(item, listener, checkedSupplier);
    }

    /**
     * The wrapped listener runs first so it can update the model. checked is then re-read from the
     * supplier instead of copying isChecked, so the item mirrors whatever the model kept. A null
     * wrapped listener throws here.
     */
    @Override public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        this.listener.onCheckedChanged(buttonView, isChecked);
        this.item.checked = checkedSupplier.get();
    }

}
