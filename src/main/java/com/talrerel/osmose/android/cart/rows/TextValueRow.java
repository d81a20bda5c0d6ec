package com.talrerel.osmose.android.cart.rows;

/**
 * One row in our list showing a label and a value
 */
public class TextValueRow extends Row {
    public final String value;
    public final String label;

    /**
     * @param label this row label
     * @param value this row value
     */
    public TextValueRow(String label, String value) {
        // Every text-value row gets sort order 7, so compareTo sees them all as equal to each
        // other.
        super(RowType.TEXT_VALUE, 7);
        this.value = value;
        this.label = label;
    }

    @Override
    public boolean equals(Object o) {
        // label and value must be non-null, or equals and hashCode throw.
        return super.equals(o) &&
                o != null &&
                o.getClass() == TextValueRow.class &&
                this.label.equals(((TextValueRow) o).label) &&
                this.value.equals(((TextValueRow) o).value);
    }

    @Override
    public int hashCode() {
        return (super.hashCode() * 31 + label.hashCode()) * 31 + value.hashCode();
    }
}
