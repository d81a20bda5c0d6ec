/*
 * Presents the projects screens as a navigation stack of ProjectSelection entries: the project
 * list, the results of the name search, and a single project. Whenever the top of the stack
 * becomes a list, projects are read from the data layer. They are stored on the main thread in one
 * of two lists, and registered views are then told to refresh. The visible actions follow the type
 * of the top entry. Loads, removals and openings are kept in one DisposableMap under Task keys,
 * which onStop disposes together. Views register through addListener and are picked out by the
 * interfaces they implement.
 */
package com.talrerel.osmose.android.activities.presenters;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.talrerel.osmose.android.activities.fragments.BaseFragment.OpeningMode;
import com.talrerel.osmose.android.listeners.SearchableView;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen.ScreenDestination;
import com.talrerel.osmose.android.mvp.screens.BaseFragmentContract;
import com.talrerel.osmose.android.mvp.screens.ProjectsScreen;
import com.talrerel.osmose.android.mvp.screens.Refreshable;
import com.talrerel.osmose.android.navigation.NavigationStack;
import com.talrerel.osmose.android.navigation.ProjectNavigationFragment;
import com.talrerel.osmose.android.navigation.ProjectSelection;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.loader.ConfiguratorOpener;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.model.enums.fields.FieldSearchType;
import com.talrerel.osmose.core.model.enums.fields.FieldType;
import com.talrerel.osmose.core.model.enums.project.SearchField;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.projects.ProjectField;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.projects.ProjectSearch;
import com.talrerel.osmose.core.project.persistence.ProjectPersister;
import com.talrerel.osmose.core.report.ReportBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Presenter of the projects screens: the list, the search results and the details of a project,
 * stacked in the container of the view that set it up.
 */
public final class ProjectsController extends BaseController<ProjectSelection, ProjectsScreen.ProjectsAction>
        implements ProjectsScreen {

    /**
     * Keys of the subscription slots; list loads and search loads use separate keys, so each is
     * kept apart from the other.
     */
    private enum Task { LOAD, SEARCH, REMOVE, OPEN }

    /**
     * Live subscriptions keyed by Task; onStop disposes all of them before the base class stops.
     */
    final DisposableMap subscriptions = new DisposableMap();
    /**
     * A set, so a view added twice is kept once; the refresh and search-visibility broadcasts in
     * this class go through it.
     */
    private final Set<Object> listeners = Sets.newHashSet();
    /**
     * Results of the unfiltered load and of the name search are kept apart; getProjects hands out
     * these live lists, which loadProjects clears and refills in place.
     */
    private final List<Project> projects = Lists.newArrayList();
    private final List<Project> searchResults = Lists.newArrayList();

    public ProjectsController(final ScreenDestination destination) {
        super(destination);
    }

    /** The search holds one field, on the project name. */
    @Override
    BaseFragmentContract.State<ProjectSelection, ProjectsAction, ?> createState() {
        final ProjectsSearchFactory state = new ProjectsSearchFactory();
        // A single text field, matched with CONTAINS on the NAME search field; the fragment's
        // validate button writes the typed text into it.
        state.search.add(ProjectField.from(FieldType.TEXT, FieldSearchType.CONTAINS, 0, Optional.of(SearchField.NAME)));
        return state;
    }

    /** The stack starts on the project list. */
    @Override
    void onCreateFragment(final Bundle savedInstanceState) {
        // The navigation fragment restores its stack from savedInstanceState when there is one, so
        // only an empty stack gets the initial list entry.
        uiState.navigationFragment = new ProjectNavigationFragment(savedInstanceState, uiState.containerId, this, this, keyPrefix);
        if (uiState.navigationFragment.items.isEmpty()) {
            uiState.navigationFragment.push(
                    new ProjectSelection(ProjectSelection.ProjectContentType.PROJECT_LIST, Optional.<Project>absent()), true, false);
        }
    }

    /** Each list shown reloads its projects. */
    @Override
    protected void onStackChanged(final ArrayList<ProjectSelection> items) {
        // Only the top entry matters: a single project loads nothing, a search result loads with
        // the search, and any other list loads all projects.
        final ProjectSelection top = uiState.navigationFragment.top();
        if (top != null && !top.contentType.equals(ProjectSelection.ProjectContentType.SINGLE_PROJECT)) {
            loadProjects(top.contentType.equals(ProjectSelection.ProjectContentType.SEARCH_RESULT));
        }
    }

    /** BACK leaves a project or a search, DELETE removes the project shown, SEARCH opens the search. */
    @Override
    void updateButtons(final NavigationStack.StackItem item) {
        // For PROJECT_LIST only SEARCH is visible; for SEARCH_RESULT, BACK and SEARCH; for
        // SINGLE_PROJECT, BACK and DELETE.
        final ProjectSelection.ProjectContentType type = ((ProjectSelection) item).contentType;
        uiState.actions.setVisible(ProjectsAction.BACK, !type.equals(ProjectSelection.ProjectContentType.PROJECT_LIST));
        uiState.actions.setVisible(ProjectsAction.DELETE, type.equals(ProjectSelection.ProjectContentType.SINGLE_PROJECT));
        uiState.actions.setVisible(ProjectsAction.SEARCH, !type.equals(ProjectSelection.ProjectContentType.SINGLE_PROJECT));
        // Re-applies the current search activation so the searchable views redraw their buttons
        // with the new visibility.
        setSearchVisible(uiState.actions.isActivated(ProjectsAction.SEARCH));
    }

    @Override
    public void addListener(final Object listener) {
        // Kept both in the base class's registry and in the local set; removeListener mirrors
        // this.
        super.addListener(listener);
        listeners.add(listener);
    }

    @Override
    public void removeListener(final Object listener) {
        super.removeListener(listener);
        listeners.remove(listener);
    }

    @Override
    public void onStop() {
        subscriptions.disposeAll();
        super.onStop();
    }

    @Override
    public void onAction(final OpeningMode opening) {
        // Records how the screen was opened and marks it ready; the overload below ignores its
        // FragmentManager and does the same.
        this.openingMode = opening;
        this.ready = true;
    }

    @Override
    public void onAction(final OpeningMode opening, final FragmentManager host) {
        onAction(opening);
    }

    @Override
    public void openProject(final ProjectSelection selection) {
        // Ignored until onCreateFragment has built the navigation fragment.
        if (uiState.navigationFragment != null) {
            uiState.navigationFragment.push(selection, false, false);
        }
    }

    @Override
    public void deleteProject(final ProjectSelection selection) {
        // A selection without a project, such as the list or a search result, deletes nothing.
        if (selection.project.isPresent()) {
            removeProject(selection.project.get());
        }
    }

    /**
     * The project leaves the store; when it is the one open in 3D, that one is no longer saved.
     * The lists reload through the PROJECTS section.
     */
    @Override
    public void removeProject(final Project project) {
        final long id = project.id();
        // Emitted values are ignored and errors are reported with the project attached. On
        // completion, the project leaves the pricing state only while that service is resumed,
        // then the stack returns to its root and the sections are shown.
        subscriptions.replace(Task.REMOVE, DataLayerFactory.projects()
                .deleteProjectsById(Lists.newArrayList(id))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        deleted -> { },
                        error -> AppController.getSettings().onReport(ReportBuilder.error(error).withProject(project).report),
                        () -> {
                            if (AppController.getPricingService().isResumed()) {
                                AppController.getPricingService().getState().removeProject(id);
                            }
                            showEmptyState();
                            AppController.getSettings().showSections(AppSettings.Section.PROJECTS);
                        }));
    }

    @Override
    public void visualizeProject(final Project project) {
        // The subscriptions map is handed to the opener; a failure is reported as a warning that
        // carries the project.
        ConfiguratorOpener.openProject(
                subscriptions,
                error -> AppController.getSettings().onReport(ReportBuilder.warning(error).withProject(project).report),
                project,
                false);
    }

    @Override
    public void loadProjects(final boolean search) {
        // Only a search passes the screen's ProjectSearch, built in createState; a plain load
        // passes none.
        final Optional<ProjectSearch> projectSearch = search
                ? Optional.of((ProjectSearch) uiState.search) : Optional.<ProjectSearch>absent();
        // The projects are gathered into one list before the main-thread callback, which replaces
        // the whole content of the target list.
        subscriptions.replace(search ? Task.SEARCH : Task.LOAD, DataLayerFactory.projects()
                .searchProjects(projectSearch)
                .toList()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        loaded -> {
                            final List<Project> target = search ? searchResults : projects;
                            target.clear();
                            target.addAll(loaded);
                            // Views are then given the search flag through setRefreshing; a copy
                            // is iterated so registration changes during the calls are harmless.
                            for (final Object listener : Lists.newArrayList(listeners)) {
                                if (listener instanceof Refreshable) {
                                    ((Refreshable) listener).setRefreshing(search);
                                }
                            }
                        },
                        error -> AppController.getSettings().onReport(ReportBuilder.warning(error).report)));
    }

    @Override
    public void setSearchVisible(final boolean visible) {
        // The flag is stored first, so views that read the action state while redrawing see the
        // new value.
        uiState.actions.setActivated(ProjectsAction.SEARCH, visible);
        for (final Object listener : Lists.newArrayList(listeners)) {
            if (listener instanceof SearchableView) {
                ((SearchableView) listener).setSearchVisible(visible);
            }
        }
    }

    @Override
    public void shareProject(final Project project) {
        // Only the project's name is shared, as plain text, through the system chooser, which is
        // titled with the same name.
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, project.name());
        activity.startActivity(Intent.createChooser(intent, project.name()));
    }

    @Override
    public void refresh() {
        // Reloads what the top shows: search results for SEARCH_RESULT, and all projects
        // otherwise, including a single project, an empty stack or no navigation fragment yet.
        final ProjectSelection top = uiState.navigationFragment == null ? null : uiState.navigationFragment.top();
        loadProjects(top != null && top.contentType.equals(ProjectSelection.ProjectContentType.SEARCH_RESULT));
    }

    /** Goes back to the list, as when the project shown is gone. */
    @Override
    public void showEmptyState() {
        // Does nothing before the navigation fragment exists or when getFragmentManager returns
        // null.
        if (uiState.navigationFragment != null && getFragmentManager() != null) {
            showRoot();
        }
    }

    @Override
    public Collection<Project> getProjects(final boolean search) {
        // Returns the live list, not a copy; its content is replaced by the next load of the same
        // kind.
        return search ? searchResults : projects;
    }

    @Override
    public ProjectPersister getSortSearch() {
        return AppController.getViewStateService();
    }

    @Override
    public ProjectsSearchFactory getSearchType() {
        // The cast relies on uiState being the ProjectsSearchFactory that createState builds.
        return (ProjectsSearchFactory) uiState;
    }
}
