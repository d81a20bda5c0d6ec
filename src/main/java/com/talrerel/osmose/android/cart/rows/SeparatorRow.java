package com.talrerel.osmose.android.cart.rows;

/**
 * A separator row
 */
public final class SeparatorRow extends Row {
    /**
     * @param sortOrder this row's place amongst others
     */
    public SeparatorRow(int sortOrder) {
        // Equality and hash come from Row alone: type and sort order.
        super(RowType.SEPARATOR, sortOrder);
    }
}
