/*
 * Base of all sortable cart process rows: it fixes each row's kind, treats rows as equal only when
 * class and kind match, and provides the tie-breaking project comparison the subclasses use.
 */
package com.talrerel.osmose.android.cart.process.rows;

import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;

public abstract class SortableRow implements Serializable, Comparable<SortableRow> {
    /**
     * Mutable, and left out of equals and hashCode.
     */
    public boolean selected = false;
    public enum RowKind {
        ADS, CONFIG, PROJECT, PROJECT_BOTTOM_SEPARATOR, PROJECT_TOP_SEPARATOR, TEXT
    }
    public final RowKind kind;

    public SortableRow(final RowKind kind) {
        this.kind = kind;
    }

    @Override
    public boolean equals(final Object obj) {
        // Exact class match, so rows of different subclasses are never equal and subclasses can
        // cast after this check passes.
        if ((obj == null) || (obj.getClass() != getClass())) {
            return false;
        }

        final SortableRow other = ((SortableRow) obj);
        return kind.equals(other.kind);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(0, kind);
    }

    /**
     * Never returns 0. The project comparison is reduced to its sign, and a tie goes to -1 when
     * oneGreater is true and to 1 when it is false. Example: with equal projects, true gives -1
     * and false gives 1.
     */
    protected static int compareProjects(final Project one, final boolean oneGreater, final Project two) {
        final int result = one.compareTo(two);
        if (oneGreater) {
            return result <= 0 ? -1 : 1;
        }
        return result < 0 ? -1 : 1;
    }
}
