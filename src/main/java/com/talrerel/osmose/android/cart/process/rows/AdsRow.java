package com.talrerel.osmose.android.cart.process.rows;

/**
 * The row of the cart's ads, under the cart header. It sorts after every other kind and ties with
 * another ads row.
 */
public final class AdsRow extends SortableRow {

    public AdsRow() {
        super(RowKind.ADS);
    }

    @Override
    public int compareTo(SortableRow other) {
        switch (other.kind) {

            case ADS:
                return 0;

            default:
                return 1;
        }
    }
}
