/*
 * Stack item for project navigation: a content type and an optional project. equals and hashCode
 * compare both fields by value, so two separately built selections with the same contents are
 * equal. isCatalogs always reports false.
 */
package com.talrerel.osmose.android.navigation;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.util.ObjectUtils;

public class ProjectSelection
        implements
        NavigationStack.StackItem {
    public final ProjectContentType contentType;
    public final Optional<Project> project;

    public enum ProjectContentType {
        PROJECT_LIST,
        SEARCH_RESULT,
        SINGLE_PROJECT
    }

    public ProjectSelection(
            final ProjectContentType contentType,
            final Optional<Project> project
    ) {
        this.contentType = contentType;
        this.project = project;
    }

    @Override
    public final boolean isCatalogs() {
        return false;
    }

    @Override
    public boolean equals(final Object o) {
        boolean equal = false;
        // Exact class match, so subclass instances are never equal to this class.
        if (o != null && o.getClass() == ProjectSelection.class) {
            final ProjectSelection object = (ProjectSelection) o;
            equal = ObjectUtils.equal(contentType, object.contentType) &&
                    ObjectUtils.equal(project, object.project);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Folds both fields into one hash starting from 0, matching the two fields equals
        // compares.
        int result = 0;
        result = ObjectUtils.hash(result, contentType);
        result = ObjectUtils.hash(result, project);
        return result;
    }
}
