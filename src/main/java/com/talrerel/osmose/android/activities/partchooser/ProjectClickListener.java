package com.talrerel.osmose.android.activities.partchooser;

import android.view.View;

import com.talrerel.osmose.core.model.objects.runtime.Project;

/**
 * Fixes the project when created; every later click passes that same project and the view to
 * MainVisualizationFragment.onProjectClick.
 */
final class ProjectClickListener implements View.OnClickListener {
    private final Project project;

    private ProjectClickListener(Project project) {
        this.project = project;
    }

    public static View.OnClickListener create(Project project) {
        return new ProjectClickListener(project);
    }

    @Override public void onClick(View view) {
        MainVisualizationFragment.onProjectClick(project, view);
    }
}
