/*
 * Opens a project's group in the sorted list. Every case that crosses kinds passes true, so for an
 * equal project this row returns -1 and comes before that project's project, config and bottom
 * separator rows. Together these rules give each project the order top separator, project row,
 * config rows, bottom separator.
 */
package com.talrerel.osmose.android.cart.process.rows;

import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.util.ObjectUtils;

public final class ProjectTopSeparatorRow extends SortableRow {
    final Project project;

    public ProjectTopSeparatorRow(final Project project) {
        super(RowKind.PROJECT_TOP_SEPARATOR);
        this.project = project;
    }

    @Override
    public int compareTo(SortableRow other) {
        final int result;
        switch (other.kind) {

            case ADS:
                result = -1;
                break;

            case CONFIG:
                result = compareProjects(this.project, true, ((ConfigRow) other).recap.project());
                break;

            case PROJECT:
                result = compareProjects(this.project, true, ((ProjectRow) other).project);
                break;

            case PROJECT_BOTTOM_SEPARATOR:
                result = compareProjects(this.project, true, ((ProjectBottomSeparatorRow) other).project);
                break;

            case PROJECT_TOP_SEPARATOR:
                // Two top separators are ordered only by their projects.
                result = this.project.compareTo(((ProjectTopSeparatorRow) other).project);
                break;

            default:
                // After TEXT rows, as the other row kinds are.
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

        return ObjectUtils.equal(this.project, ((ProjectTopSeparatorRow) obj).project);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(super.hashCode(), this.project);
    }
}
