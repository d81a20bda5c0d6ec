/*
 * Hands out one shared, stateless copier whose apply builds a new ProjectSelection with the
 * input's contentType and project; a null input throws NullPointerException when its fields are
 * read.
 */
package com.talrerel.osmose.android.activities.projects;

import com.talrerel.osmose.android.navigation.ProjectSelection;
import com.talrerel.osmose.core.util.functions.Function2;

/**
 * Copies a ProjectSelection.
 */
final class NavigationItemCopier implements Function2<ProjectSelection, ProjectSelection> {
	private static final NavigationItemCopier instance = new NavigationItemCopier();

	/**
	 * @return the shared instance.
	 */
	public static Function2<ProjectSelection, ProjectSelection> getInstance() {
		return instance;
	}

	private NavigationItemCopier() {
	}

	@Override
	public ProjectSelection apply(final ProjectSelection input) {
		return new ProjectSelection(input.contentType, input.project);
	}
}
