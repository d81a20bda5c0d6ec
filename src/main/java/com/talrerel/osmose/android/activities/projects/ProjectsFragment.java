/*
 * Hosts the projects navigation and its toolbar. On attach it looks up the projects presenter,
 * registers itself as a view, and gives the presenter its container and child fragment manager.
 * The buttons are wired through small listener factories to the static handle methods, which read
 * the views and call the presenter. setSearchVisible is called here and by the presenter; it shows
 * the search panel and whichever buttons the presenter's action state allows. The typed search
 * text is saved with the instance state and restored once the new view has been posted. The
 * presenter reference is set only between onAttach and onDetach.
 */
package com.talrerel.osmose.android.activities.projects;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.common.base.Optional;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.listeners.SearchableView;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.ProjectsScreen;
import com.talrerel.osmose.android.navigation.ProjectSelection;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.views.ViewPresenter;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.Field;

/**
 * Projects screen: the navigation of the projects presenter (list, search results, details) in
 * its container, with the back, delete and search buttons of the presenter's actions.
 */
public final class ProjectsFragment extends BaseFragment implements SearchableView {
	/**
	 * Bundle key for the search text, written in onSaveInstanceState and read in handleBundle.
	 */
	private static final String SEARCH_TEXT_KEY = "SEARCH_TEXT_KEY";
	/** Main state. */
	final ProjectsViews views = new ProjectsViews();
	/** UI updater. */
	ProjectsScreen controller;

	/** Creates a new instance. */
	public static ProjectsFragment newInstance(final ActivityScreen.ScreenDestination destination) {
		// Drawer destinations open in DRAWER mode and the others in NORMAL; the mode and the
		// destination travel in the arguments.
		final ProjectsFragment fragment = new ProjectsFragment();
		final Bundle args = new Bundle();
		BaseFragment.putOpeningArguments(args,
				destination.isInDrawer() ? OpeningMode.DRAWER : OpeningMode.NORMAL, destination);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		// A missing presenter throws, so the code after this line and the other callbacks can rely
		// on controller being set.
		this.controller = (ProjectsScreen) productListView.getScreen(targetedController);
		if (this.controller == null) {
			throw new ClassCastException(getActivity().getLocalClassName() + " must implement AppProjectController");
		}
		// The fragment registers before setup, and the presenter then uses the
		// fragment_projects_container view and the child fragment manager for its navigation.
		this.controller.addListener(this);
		this.controller.setup(0, R.id.fragment_projects_container, openingMode, getChildFragmentManager());
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_projects, container, false);
		// The views are attached before the listeners are set and before setSearchVisible, which
		// does nothing while they are detached.
		views.attach(view, savedInstanceState);
		views.searchButton.setOnClickListener(NavigationItemOpenListener.create(this));
		views.searchValidate.setOnClickListener(NavigationItemEditListener.create(this));
		// Back gets a list entry, but handleActionClick ignores it and triggers the activity's
		// back.
		views.backButton.setOnClickListener(NavigationItemActionListener.create(this,
				new ProjectSelection(ProjectSelection.ProjectContentType.PROJECT_LIST, Optional.<Project>absent())));
		// The search text is put back once the restored views have settled.
		if (savedInstanceState != null) {
			view.post(NavigationItemBundleRunnable.create(this, savedInstanceState));
		}
		// Applies the presenter's current search activation, so a recreated view shows the panel
		// as it was.
		setSearchVisible(controller.getSearchType().actions.isActivated(ProjectsScreen.ProjectsAction.SEARCH));
		return view;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// When the views are already gone the text is not saved.
		if (views.attached) {
			outState.putString(SEARCH_TEXT_KEY, views.searchField.getText().toString());
		}
	}

	@Override
	public void onDestroyView() {
		// The held views are dropped; setSearchVisible and handleBundle check views.attached
		// before they touch them.
		views.detach();
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		// Unregisters before clearing the reference, so the presenter stops calling a detached
		// fragment.
		this.controller.removeListener(this);
		this.controller = null;
		super.onDetach();
	}

	/** The back key goes back in the projects first; the fragments above it have saved by then. */
	@Override
	public boolean isSelected() {
		// pop returning true means an entry was removed and the key is consumed; otherwise, or
		// with no presenter or stack, the base class decides.
		return (controller != null && controller.getSearchType().navigationFragment != null
				&& controller.getSearchType().navigationFragment.pop()) || super.isSelected();
	}

	/** Shows the search panel, and the buttons of the actions the presenter shows. */
	@Override
	public void setSearchVisible(final boolean visible) {
		if (views.attached) {
			final ProjectsScreen.ProjectsSearchFactory state = controller.getSearchType();
			views.searchPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
			views.searchButton.setVisibility(state.actions.isVisible(ProjectsScreen.ProjectsAction.SEARCH) ? View.VISIBLE : View.GONE);
			views.backButton.setVisibility(state.actions.isVisible(ProjectsScreen.ProjectsAction.BACK) ? View.VISIBLE : View.GONE);
			// Delete shows only when the presenter allows it and there is a top entry; the
			// listener is rebuilt on each call so it captures the selection shown now.
			final boolean deletable = state.actions.isVisible(ProjectsScreen.ProjectsAction.DELETE)
					&& state.navigationFragment != null && state.navigationFragment.top() != null;
			views.deleteButton.setVisibility(deletable ? View.VISIBLE : View.GONE);
			if (deletable) {
				views.deleteButton.setOnClickListener(NavigationItemRemoveListener.create(this,
						(ProjectSelection) state.navigationFragment.top()));
			}
		}
	}

	/** The search button opens or closes the search panel. */
	static void handleOpenClick(final ProjectsFragment fragment, final View view) {
		// Toggles from the panel's current visibility through the presenter, which stores the flag
		// and calls back setSearchVisible on each searchable view.
		fragment.controller.setSearchVisible(fragment.views.searchPanel.getVisibility() != View.VISIBLE);
	}

	/** The validate button searches the name typed, and shows the results. */
	static void handleEditClick(final ProjectsFragment fragment, final View view) {
		final String text = fragment.views.searchField.getText().toString();
		final ProjectsScreen.ProjectsSearchFactory state = fragment.controller.getSearchType();
		// The same text goes into every field of the search, which createState sets up with a
		// single name field; a SEARCH_RESULT entry is then pushed to show the results.
		for (final Object field : state.search.allFields()) {
			state.search.saveValue((Field) field, text);
		}
		ViewAnimations.hideKeyboard(view);
		fragment.controller.openProject(
				new ProjectSelection(ProjectSelection.ProjectContentType.SEARCH_RESULT, Optional.<Project>absent()));
	}

	/** The back button goes back as the back key does, the project's details saving their edits first. */
	static void handleActionClick(final ProjectsFragment fragment, final ProjectSelection item, final View view) {
		fragment.getActivity().onBackPressed();
	}

	static void handleRemoveClick(final ProjectsFragment fragment, final ProjectSelection item, final View view) {
		// Deletes the selection captured when the button was last bound; a selection without a
		// project deletes nothing.
		fragment.controller.deleteProject(item);
	}

	static void handleBundle(final ProjectsFragment fragment, final Bundle bundle) {
		// The posted runnable may run after the views were detached, hence the check; a bundle
		// without the key leaves the field unchanged.
		if (fragment.views.attached && bundle.containsKey(SEARCH_TEXT_KEY)) {
			fragment.views.searchField.setText(bundle.getString(SEARCH_TEXT_KEY));
		}
	}

	/** UI holder. */
	static final class ProjectsViews extends ViewPresenter {
		/**
		 * Looked up in onAttach from the fragment_projects layout and cleared in onDetach.
		 */
		private View searchButton;
		private View backButton;
		private View deleteButton;
		private View searchPanel;
		private EditText searchField;
		private View searchValidate;

		@Override
		public void onAttach(final View root, final Bundle savedInstanceState) {
			this.searchButton = root.findViewById(R.id.fragment_projects_search);
			this.backButton = root.findViewById(R.id.fragment_projects_back);
			this.deleteButton = root.findViewById(R.id.fragment_projects_delete);
			this.searchPanel = root.findViewById(R.id.fragment_projects_search_panel);
			this.searchField = (EditText) root.findViewById(R.id.fragment_projects_search_field);
			this.searchValidate = root.findViewById(R.id.fragment_projects_search_validate);
		}

		@Override
		public void onDetach() {
			this.searchButton = null;
			this.backButton = null;
			this.deleteButton = null;
			this.searchPanel = null;
			this.searchField = null;
			this.searchValidate = null;
		}
	}
}
