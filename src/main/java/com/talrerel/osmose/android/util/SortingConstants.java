/*
 * One implicitly public static final constant: the default project sorting, ProjectSorting.DATE.
 */
package com.talrerel.osmose.android.util;

import com.talrerel.osmose.core.model.enums.project.ProjectSorting;

public interface SortingConstants {

    /**
     * Default project sorting
     */
    ProjectSorting defaultSorting = ProjectSorting.DATE;
}
