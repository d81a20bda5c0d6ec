/*
 * A row showing a single text, sorted ahead of every other kind and tied with other text rows;
 * equality adds the text to the kind check.
 */
package com.talrerel.osmose.android.cart.process.rows;

import com.talrerel.osmose.core.util.ObjectUtils;

public final class TextRow extends SortableRow {
    public final String text;
    public final boolean highlighted;

    public TextRow(final String text) {
        super(RowKind.TEXT);
        this.text = text;
        // No other constructor exists, so highlighted is false in every TextRow.
        this.highlighted = false;
    }

    @Override
    public int compareTo(SortableRow other) {
        switch (other.kind) {

            case TEXT:
                // All text rows tie, so a stable sort keeps their original order.
                return 0;

            default:
                // -1 against every other kind, which matches the project-based rows returning 1
                // for TEXT.
                return -1;
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (super.equals(obj) == false) {
            return false;
        }

        return ObjectUtils.equal(this.text, ((TextRow) obj).text);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(super.hashCode(), this.text);
    }
}
