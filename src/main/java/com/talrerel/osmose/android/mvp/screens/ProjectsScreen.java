package com.talrerel.osmose.android.mvp.screens;

import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.navigation.ProjectSelection;
import com.talrerel.osmose.android.listeners.SearchableView;
import com.talrerel.osmose.core.project.persistence.ProjectPersister;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.Search;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.projects.ProjectSearch;

import java.util.Collection;

/**
 * Projects list screen. Its selection type is ProjectSelection, and it receives ProjectsAction
 * values.
 */
public interface ProjectsScreen extends ActivityScreen,
        BaseFragmentContract<ProjectSelection, ProjectsScreen.ProjectsAction>, SearchableView {

    /**
     * @param opening Interaction mode.
     */
    void onAction(BaseFragment.OpeningMode opening);

    /**
     * @param opening Interaction mode.
     * @param host    The host of this action.
     */
    void onAction(BaseFragment.OpeningMode opening, android.support.v4.app.FragmentManager host);

    /**
     * Displays some project.
     *
     * @param selection A {@link ProjectSelection}.
     */
    void openProject(ProjectSelection selection);

    /**
     * Deletes the specified project.
     *
     * @param selection A {@link ProjectSelection}.
     */
    void deleteProject(ProjectSelection selection);

    /** Deletes the project from the store. */
    void removeProject(Project project);

    /** Opens the project in the 3D view. */
    void visualizeProject(Project project);

    /** Loads the projects, or the search results when search is true. */
    void loadProjects(boolean search);

    /**
     * Controls the search view visibility.
     *
     * @param visible Whether the search view is visible.
     */
    void setSearchVisible(boolean visible);

    /**
     * @param project A {@link Project} model object.
     */
    void shareProject(Project project);

    /**
     * Refreshes the displayed projects.
     */
    void refresh();

    void showEmptyState();

    Collection<Project> getProjects(boolean search);

    /** Actions that can be received by this controller. */
    enum ProjectsAction {
        /**
         * These are the only actions this screen receives. Adding one means handling it wherever
         * the actions are switched on.
         */
        BACK, DELETE, SEARCH, SORT;
    }

    /**
     * Persister holding the sort and search settings for the project list.
     */
    ProjectPersister getSortSearch();

    ProjectsSearchFactory getSearchType();

    /**
     * Creates {@link ProjectSearch} instances.
     */
    final class ProjectsSearchFactory extends State {
        /**
         * Every search started from this factory is a ProjectSearch, so it filters projects.
         */
        @Override protected final Search createSearch() {
            return new ProjectSearch();
        }
    }
}
