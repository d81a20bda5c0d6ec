package com.talrerel.osmose.android.view.item;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;

/**
 * An item that contains a spinner.
 */
public class SpinnerItem extends Item {

    /**
     * The spinner's adapter.
     */
    public final ArrayAdapter adapter;

    /**
     * The spinner's label to display.
     */
    public final String label;

    /**
     * The spinner's item click listener.
     */
    public final OnItemSelectedListener listener;

    /**
     * The index of the selected item.
     */
    public int selectedIndex;

    /**
     * Stores a function which accesses this item's selectedItem. This is useful to resynchronize the item's
     * selectedItem after some parameters have changed.
     */
    private final IntSupplier indexSupplier;

    /**
     * Creates a SpinnerItem.
     *
     * @param orderNumber The row's number.
     */
    public SpinnerItem(
            final int orderNumber,
            final String label,
            final IntSupplier indexSupplier,
            final ArrayAdapter adapter,
            final OnItemSelectedListener listener) {
        // The supplier is read during construction, so the model must be ready first.
        super(ItemType.SPINNER, orderNumber);

        this.indexSupplier = indexSupplier;

        this.selectedIndex = indexSupplier.get();

        this.label = label;
        this.adapter = adapter;
        // Wraps the caller's listener so that selectedIndex is re-read from the supplier after
        // every callback, including when the selection is cleared. A null listener fails only when
        // the spinner fires.
        this.listener = new OnItemSelectedListener(){

            @Override
            public final void onItemSelected(
                    final AdapterView<?> parent,
                    final View view,
                    final int position,
                    final long id) {
                // The caller goes first so the supplier sees the new selection. The position is
                // never stored directly.
                listener.onItemSelected(parent, view, position, id);
                SpinnerItem.this.selectedIndex = indexSupplier.get();
            }

            @Override
            public final void onNothingSelected(final AdapterView<?> parent) {
                listener.onNothingSelected(parent);
                SpinnerItem.this.selectedIndex = indexSupplier.get();
            }

        };
    }

    /**
     * Refreshes the value of the item.
     */
    @Override
    public final void refresh() {
        this.selectedIndex = this.indexSupplier.get();
    }

    /**
     * The adapter is not compared. listener is a new wrapper for each item, so separately built
     * spinners never compare equal.
     */
    @Override
    public boolean equals(final Object obj) {
        // Automatically checks type
        return super.equals(obj) &&
                (obj != null && obj.getClass() == SpinnerItem.class) &&
                this.label.equals(((SpinnerItem)obj).label) &&
                this.indexSupplier == ((SpinnerItem)obj).indexSupplier &&
                (this.listener == null ?
                        ((SpinnerItem)obj).listener == null :
                        this.listener.equals(((SpinnerItem)obj).listener));
    }

    @Override
    public int hashCode() {
        // label and indexSupplier must be non-null or hashing throws NullPointerException.
        int result = super.hashCode();
        result = 31 * result + label.hashCode();
        result = 31 * result + (indexSupplier.hashCode());
        result = 31 * result + (listener != null ? listener.hashCode() : 0);
        return result;
    }

}
