package com.talrerel.osmose.android.cart.rows;

import java.io.Serializable;

/**
 * Abstract class for all our rows
 */
public abstract class Row implements Serializable, Comparable<Row> {

    /**
     * Orders only by sortOrder, so rows of different type or content can compare as 0. A non-Row
     * argument throws ClassCastException.
     */
    @Override
    public int compareTo(Row o) {
        return ((Integer) this.sortOrder).compareTo(o.sortOrder);
    }

    public final RowType rowType;
    private final int sortOrder;

    /**
     * All rows type
     */
    public enum RowType {
        EMPTY, TALREREL, LICENSE_FILE, SEPARATOR, TEXT_VALUE, TITLE
    }

    /**
     * @param rowType   this row's type
     * @param sortOrder this row's place amongst others
     */
    public Row(RowType rowType, int sortOrder) {
        this.rowType = rowType;
        this.sortOrder = sortOrder;
    }

    @Override
    public boolean equals(Object o) {
        // Requires an exact class match, so rows of different classes are never equal even with
        // the same type and order.
        return o != null &&
                o.getClass() == getClass() &&
                this.rowType.equals(((Row) o).rowType) &&
                this.sortOrder == ((Row) o).sortOrder;
    }

    @Override
    public int hashCode() {
        return rowType.hashCode() * 31 + sortOrder;
    }
}
