/*
 * Closes a project's group in the sorted list. Every case that crosses kinds passes false, so for
 * the same project this row sorts after the top separator, project and config rows. Rows of
 * different projects follow the project order, and equality and hashing add the project to the
 * kind.
 */
package com.talrerel.osmose.android.cart.process.rows;

import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.util.ObjectUtils;

public final class ProjectBottomSeparatorRow extends SortableRow {
    final Project project;

    public ProjectBottomSeparatorRow(final Project project) {
        super(RowKind.PROJECT_BOTTOM_SEPARATOR);
        this.project = project;
    }

    @Override
    public int compareTo(SortableRow other) {
        switch (other.kind) {

            case ADS:
                return -1;

            case CONFIG:
                return compareProjects(this.project, false, ((ConfigRow) other).recap.project());

            case PROJECT:
                return compareProjects(this.project, false, ((ProjectRow) other).project);

            case PROJECT_BOTTOM_SEPARATOR:
                // Two bottom separators are ordered only by their projects and return 0 for equal
                // ones.
                return this.project.compareTo(((ProjectBottomSeparatorRow) other).project);

            case PROJECT_TOP_SEPARATOR:
                return compareProjects(this.project, false, ((ProjectTopSeparatorRow) other).project);

            default:
                // After TEXT rows, as in the other project-based rows.
                return 1;
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (super.equals(obj) == false) {
            return false;
        }

        return ObjectUtils.equal(this.project, ((ProjectBottomSeparatorRow) obj).project);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(super.hashCode(), this.project);
    }
}
