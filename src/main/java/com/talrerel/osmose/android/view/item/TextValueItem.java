package com.talrerel.osmose.android.view.item;

/**
 * An item with a text label and a value.
 */
public class TextValueItem extends Item {

    /**
     * The text label.
     */
    public final String label;

    /**
     * The label's values.
     */
    public final String value;

    /**
     * Creates a TextValueItem.
     *
     * @param orderNumber The row's number.
     * @param label The label.
     * @param value The value.
     */
    public TextValueItem(final int orderNumber, final String label, final String value) {
        // Nothing here is mutable, so this row has no supplier or refresh.
        super(ItemType.TEXT_VALUE, orderNumber);

        this.value = value;
        this.label = label;
    }

    /**
     * label and value must both be non-null on this item, or equals throws NullPointerException.
     */
    @Override
    public boolean equals(final Object obj) {
        // Automatically checks type
        return super.equals(obj) &&
                (obj != null && obj.getClass() == TextValueItem.class) &&
                this.label.equals(((TextValueItem)obj).label) &&
                this.value.equals(((TextValueItem)obj).value);
    }

    /**
     * Uses the same null requirement as equals: a null label or value throws.
     */
    @Override public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + this.label.hashCode();
        result = 31 * result + this.value.hashCode();
        return result;
    }

}
