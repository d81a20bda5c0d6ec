/*
 * Lists the projects of one ProjectSelection in a RecyclerView, showing a loading indicator while
 * projects load. onAttach gets the ProjectsScreen controller for the opening mode and registers
 * the fragment as a listener; onCreate then builds the adapter and adds the controller as one of
 * its listeners, so onAttach must come first. setFilters asks the controller to reload when the
 * projects settings section changes, and setRefreshing rebuilds the adapter items from the
 * controller's projects and hides the loading indicator.
 */
package com.talrerel.osmose.android.activities.projects;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CatalogActivityHost;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.adapters.ProjectsAdapter;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.ProjectsScreen;
import com.talrerel.osmose.android.mvp.screens.Refreshable;
import com.talrerel.osmose.android.navigation.ProjectSelection;
import com.talrerel.osmose.android.util.recycler.RecyclerUtils;
import com.talrerel.osmose.android.util.views.LoadingIndicators;
import com.talrerel.osmose.android.util.views.ViewPresenter;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.model.objects.runtime.Project;

import java.util.List;

/**
 * Fragment displaying a list of projects.
 */
public final class ProjectListFragment extends BaseFragment implements Refreshable {
	/** Main state. */
	private final ProjectListViews views = new ProjectListViews();
	/** Desired type of content. */
	private ProjectSelection navigationItem;
	/** List adapter. */
	private ProjectsAdapter adapter;
	/** UI updater. */
	private ProjectsScreen controller;

	/** Creates a new instance. */
	public static ProjectListFragment newInstance(
			final ActivityScreen.ScreenDestination destination,
			final ProjectSelection projectSelection) {
		final ProjectListFragment fragment = new ProjectListFragment();
		final Bundle args = new Bundle();
		// PROJECTS_IN_ACTIVITY opens in NORMAL mode; any other destination opens in DRAWER mode.
		BaseFragment.putOpeningArguments(args, (
						destination == ActivityScreen.ScreenDestination.PROJECTS_IN_ACTIVITY) ? OpeningMode.NORMAL
						: OpeningMode.DRAWER,
				null
		);
		// onCreate reads the selection back under this same key.
		args.putSerializable("NAVIGATION_ITEM_KEY", projectSelection);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		// DRAWER mode looks up the PROJECTS_IN_DRAWER screen, and any other mode looks up
		// PROJECTS_IN_ACTIVITY.
		final ActivityScreen.ScreenDestination screenDestination = openingMode
				.equals(BaseFragment.OpeningMode.DRAWER) ? ActivityScreen.ScreenDestination.PROJECTS_IN_DRAWER
				: ActivityScreen.ScreenDestination.PROJECTS_IN_ACTIVITY;
		this.controller = (ProjectsScreen) productListView.getScreen(screenDestination);
		if (this.controller == null) {
			throw new ClassCastException(getActivity().getLocalClassName() + " must implement AppProjectController");
		}
		this.controller.addListener(this);
		// A controller that is already active is not sent the opening mode again.
		if (!this.controller.isActive()) {
			this.controller.onAction(openingMode);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.navigationItem = (ProjectSelection) getArguments().getSerializable("NAVIGATION_ITEM_KEY");
		// The adapter is built here, so it outlives view destruction; its listener is the
		// controller that onAttach has already set.
		adapter = new ProjectsAdapter(this, sideMargin());
		adapter.setup();
		adapter.listeners.add(controller);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflate.
		final View view = inflater.inflate(R.layout.fragment_project_list, container, false);
		views.attach(view, savedInstanceState);

		// List.
		final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.fragment_project_recycler);
		// Performance.
		recyclerView.setHasFixedSize(true);
		// Empty view.
		final View emptyView = view.findViewById(android.R.id.empty);
		// The empty view gets the same side margin as the adapter items, so both line up whether
		// the list is in the drawer or not.
		final int sides = sideMargin();
		emptyView.setPadding(sides, emptyView.getPaddingTop(), sides, emptyView.getPaddingBottom());
		// The linear layout gets a gap between items of projects_recyclers_itemsmargin pixels.
		final RecyclerUtils recycler = RecyclerUtils.createLinear(recyclerView, adapter)
				.addLayoutItem(getResources().getDimensionPixelOffset((
						R.dimen.projects_recyclers_itemsmargin)));
		recycler.emptyView = emptyView;
		registerRecycler(recycler);

		return view;
	}

	@Override
	public void onDestroyView() {
		this.views.detach();
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		this.controller.removeListener(this);
		this.controller = null;
		super.onDetach();
	}

	/**
	 * @return left and right margin to use on list items and empty view.
	 */
	private int sideMargin() {
		// The drawer uses projects_side_margin_indrawer; the NORMAL mode uses
		// projects_side_margin.
		return getResources().getDimensionPixelOffset(
				openingMode.equals(OpeningMode.DRAWER)
						? R.dimen.projects_side_margin_indrawer
						: R.dimen.projects_side_margin);
	}

	/**
	 * Reloads the projects when the projects settings section is updated.
	 *
	 * @param updateSections Updated sections.
	 */
	@Override
	public void setFilters(final AppSettings.Section ... updateSections) {
		// Updates that do not include the PROJECTS section are ignored.
		if (CatalogActivityHost.hasSection(AppSettings.Section.PROJECTS, updateSections)) {
			if (views.attached) {
				// The loading indicator is shown only when views are attached, and only if the
				// adapter list is empty.
				views.loadingView.showIfEmptyList(adapter);
			}
			// The flag is true only when the selection's content type is SEARCH_RESULT.
			controller.loadProjects(navigationItem.contentType.equals(ProjectSelection.ProjectContentType.SEARCH_RESULT));
		}
	}

	/**
	 * Rebuilds the whole item list from the controller's projects, adds a bottom spacer when
	 * needed and hides the loading indicator.
	 */
	@Override
	public void setRefreshing(final boolean refreshing) {
		// Animate.
		final boolean animated = (adapter.size() > 0);
		// Build.
		final List<ProjectsAdapter.Item> localItems = Lists.newArrayList();
		for (final Project project : controller.getProjects(refreshing)) {
			localItems.add(adapter.new Item(project));
		}
		// Project margin (the host shows the list below its toolbar).
		if (!localItems.isEmpty()) {
			// A spacer of bottomHeight follows the projects only when there are projects: 3
			// projects with bottomHeight 56 give 4 items, the last a 56-pixel spacer; 0 projects
			// give 0 items.
			if (controller.getSearchType().bottomHeight > 0) {
				localItems.add(
						adapter.new Item(true, controller.getSearchType().bottomHeight));
			}
		}
		adapter.updateItems(localItems);
		// Update.
		if (animated) {
			// For a list that already had items, every position from 0 to the new size is updated.
			adapter.updateRange(0, adapter.size());
		}
		if (views.attached) {
			// The indicator is hidden only when views are attached, since loadingView is null
			// otherwise.
			views.loadingView.hide();
		}
	}

	/** Do nothing when asked to refresh. */
	@Override
	public void refresh() {
	}

	@Override
	public void onCommentsSelected() {
	}

	/** UI holder. */
	private final static class ProjectListViews extends ViewPresenter {

		private LoadingIndicators.LoadingIndicator loadingView;

		@Override
		public void onAttach(final View root, final Bundle savedInstanceState) {
			// The indicator is created with the no_projects_loading text each time views attach.
			this.loadingView = LoadingIndicators.showLoading(
					root, root.getResources().getString(R.string.no_projects_loading));
		}

		@Override
		public void onDetach() {
			// The reference is dropped so that the detached view is not kept alive.
			this.loadingView = null;
		}
	}
}
