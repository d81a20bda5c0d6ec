package com.talrerel.osmose.android.cart.rows;

/**
 * An empty row
 */
public final class EmptyRow extends Row {
    /**
     * @param sortOrder this row's place amongst others
     */
    public EmptyRow(int sortOrder) {
        // Carries no data, so equality and hash come from Row alone: type and sort order.
        super(RowType.EMPTY, sortOrder);
    }
}
