package com.talrerel.osmose.android.cart.rows;

/**
 * A title row of our list
 */
public class TitleRow extends Row {
    public final String text;

    /**
     * @param sortOrder   this row's place amongst others
     * @param label the title text
     */
    public TitleRow(int sortOrder, String label) {
        super(RowType.TITLE, sortOrder);
        this.text = label;
    }

    @Override
    public boolean equals(Object o) {
        // text must be non-null. Besides type and sort order, it is the only field that decides
        // equality.
        return super.equals(o) &&
                o != null &&
                o.getClass() == TitleRow.class &&
                this.text.equals(((TitleRow) o).text);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + text.hashCode();
    }
}
