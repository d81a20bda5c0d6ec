/*
 * Headline row of a project, also carrying a position and a label. Equality and hashing cover all
 * three fields, but ordering uses only the project and the other row's kind. As a result, two rows
 * that differ only in position or label compare as 0 while not being equal.
 */
package com.talrerel.osmose.android.cart.process.rows;

import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.util.ObjectUtils;

public final class ProjectRow extends SortableRow {
    public final Project project;
    public final int position;
    public final String label;

    public ProjectRow(final Project project, final int position, final String label) {
        super(RowKind.PROJECT);
        this.project = project;
        this.position = position;
        this.label = label;
    }

    @Override
    public boolean equals(final Object obj) {
        if (super.equals(obj) == false) {
            return false;
        }

        final ProjectRow other = ((ProjectRow) obj);
        // The two ints are compared as boxed values through the helper.
        if (ObjectUtils.equal(position, other.position) == false) {
            return false;
        }

        if (ObjectUtils.equal(label, other.label) == false) {
            return false;
        }

        if (ObjectUtils.equal(project, other.project) == false) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hash is chained field by field in the same order that equals checks them.
        int result = ObjectUtils.hash(super.hashCode(), position);
        result = ObjectUtils.hash(result, label);
        result = ObjectUtils.hash(result, project);
        return result;
    }

    @Override
    public int compareTo(SortableRow other) {
        final int result;
        switch (other.kind) {

            case ADS:
                result = -1;
                break;

            case CONFIG:
                // true makes an equal project give -1, putting the project row before its config
                // rows.
                result = compareProjects(this.project, true, ((ConfigRow) other).recap.project());
                break;

            case PROJECT:
                // Returns 0 for the same project, whatever the position or label.
                result = this.project.compareTo(((ProjectRow) other).project);
                break;

            case PROJECT_BOTTOM_SEPARATOR:
                result = compareProjects(this.project, true, ((ProjectBottomSeparatorRow) other).project);
                break;

            case PROJECT_TOP_SEPARATOR:
                // false makes an equal project give 1, so the project row follows its top
                // separator.
                result = compareProjects(this.project, false, ((ProjectTopSeparatorRow) other).project);
                break;

            default:
                result = 1;
                break;
        }
        return result;
    }
}
