/*
 * A sortable row holding a project recap. Within a project's group it sorts after the top
 * separator and the project row and before the bottom separator, and ties among recaps use the
 * recap's own order. Equality adds the recap to the kind check in the base class.
 */
package com.talrerel.osmose.android.cart.process.rows;

import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.util.ObjectUtils;

public final class ConfigRow extends SortableRow {
    public final ProjectRecapView recap;

    public ConfigRow(final ProjectRecapView recap) {
        super(RowKind.CONFIG);
        this.recap = recap;
    }

    @Override
    public int compareTo(SortableRow other) {
        final int result;
        // Each cast below relies on every kind being set by exactly one subclass constructor, as
        // in the shown row classes.
        switch (other.kind) {

            case ADS:
                result = -1;
                break;

            case CONFIG:
                // The only case here that can return 0, when the two recaps compare equal.
                result = this.recap.compareTo(((ConfigRow) other).recap);
                break;

            case PROJECT:
                // With false, an equal project gives 1, so the config row follows the project row.
                result = compareProjects(this.recap.project(), false, ((ProjectRow) other).project);
                break;

            case PROJECT_BOTTOM_SEPARATOR:
                // With true, an equal project gives -1, so the config row comes before its
                // project's bottom separator.
                result = compareProjects(this.recap.project(), true, ((ProjectBottomSeparatorRow) other).project);
                break;

            case PROJECT_TOP_SEPARATOR:
                result = compareProjects(this.recap.project(), false, ((ProjectTopSeparatorRow) other).project);
                break;

            default:
                // TEXT and any other kind give 1, which matches TextRow placing itself first.
                result = 1;
                break;
        }
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (super.equals(obj) == false) {
            return false;
        }

        final ConfigRow other = ((ConfigRow) obj);
        return this.recap.equals(other.recap);
    }

    @Override
    public int hashCode() {
        // recap must be non-null, because both equals and hashCode call methods on it directly.
        return ObjectUtils.hash(super.hashCode(), recap.hashCode());
    }
}
