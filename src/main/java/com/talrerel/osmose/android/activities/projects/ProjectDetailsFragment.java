/*
 * Shows and edits one project passed in the fragment arguments, with a remove button, a visualize
 * button, form fields, the main photo and, when enabled, custom tags. onAttach must run first: it
 * looks up the ProjectsScreen controller for the opening mode, registers the fragment as its
 * listener and starts the controller if it is inactive; onCreate then reads the project, and
 * onCreateView builds every view from both. Field edits reach the project only through
 * saveChanges, which runs before visualizing and whenever isSelected or isEnabled is queried. Tag
 * additions and removals change the project at once.
 */
package com.talrerel.osmose.android.activities.projects;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.ProjectsScreen;
import com.talrerel.osmose.android.mvp.screens.Refreshable;
import com.talrerel.osmose.android.util.PhotoUtils;
import com.talrerel.osmose.android.util.ProjectFormHelper;
import com.talrerel.osmose.android.util.TextUtils2;
import com.talrerel.osmose.android.util.ViewAnimations;
import com.talrerel.osmose.android.util.views.ButtonFactory;
import com.talrerel.osmose.android.util.views.TalrerelImageView;
import com.talrerel.osmose.android.util.views.InputFieldFactory;
import com.talrerel.osmose.android.util.views.ViewPresenter;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.util.PhotoStyle;

import java.util.List;
import java.util.Map;

/**
 * Fragment displaying the details of a project.
 */
public final class ProjectDetailsFragment extends BaseFragment implements Refreshable {
	/** Main state. */
	final ProjectDetailsViews views = new ProjectDetailsViews();
	/** UI updater. */
	ProjectsScreen controller;
	/** Project to display. */
	Project project;
	/** Whether the project was opened in 3D, where it may change. */
	private boolean visualized;

	/** Creates a new instance. */
	public static ProjectDetailsFragment newInstance(
			final ActivityScreen.ScreenDestination destination,
			final Project project) {
		// The destination picks the opening mode: PROJECTS_IN_ACTIVITY gives NORMAL, and any other
		// destination gives DRAWER.
		final ProjectDetailsFragment detailsFragment = new ProjectDetailsFragment();
		final Bundle args = new Bundle();
		BaseFragment.putOpeningArguments(
				args,
				(destination == ActivityScreen.ScreenDestination.PROJECTS_IN_ACTIVITY) ? OpeningMode.NORMAL
						: OpeningMode.DRAWER,
				null);
		// onCreate reads the project back under this same key, so both strings must stay equal.
		args.putSerializable("PROJECT_KEY", project);
		detailsFragment.setArguments(args);
		return detailsFragment;
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		// This reverses the mapping in newInstance: DRAWER looks up PROJECTS_IN_DRAWER, and any
		// other mode looks up PROJECTS_IN_ACTIVITY.
		final ActivityScreen.ScreenDestination screenDestination = openingMode
				.equals(BaseFragment.OpeningMode.DRAWER) ? ActivityScreen.ScreenDestination.PROJECTS_IN_DRAWER
				: ActivityScreen.ScreenDestination.PROJECTS_IN_ACTIVITY;
		this.controller = (ProjectsScreen) productListView.getScreen(screenDestination);
		if (this.controller == null) {
			throw new ClassCastException(getActivity().getLocalClassName() + " must implement AppProjectController");
		}
		// The listener added here is removed in onDetach; between the two, controller is non-null.
		this.controller.addListener(this);
		// The controller gets the opening mode only when it is inactive, so attaching to an active
		// controller does not call onAction again.
		if (!this.controller.isActive()) {
			this.controller.onAction(openingMode);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		// If the arguments hold no project, project stays null and onCreateView fails as soon as
		// it reads it.
		this.project = (Project) args.getSerializable("PROJECT_KEY");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Inflate.
		final View view = inflater.inflate(R.layout.fragment_project_details, container, false);
		// The views are attached first because every later step reads views.buttonsContainer,
		// views.mainContainer and the other containers set by onAttach of the holder.
		views.attach(view, savedInstanceState);

		// Create buttons.
		views.buttonsContainer.addView(ButtonFactory.createButton(
				inflater,
				views.buttonsContainer,
				getString(R.string.project_item_remove),
				R.drawable.ic_delete,
				new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// Removal passes the project as it stands; edits still in the fields are
						// not saved first.
						controller.removeProject(project);
					}
				}));
		views.buttonsContainer.addView(ButtonFactory.createButton(
				inflater,
				views.buttonsContainer,
				getString(R.string.project_item_visualize),
				R.drawable.ic_visualization,
				new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// Saving before visualizing hands the 3D screen the current field values,
						// and the flag makes onStart call refresh on return.
						saveChanges();
						controller.visualizeProject(project);
						visualized = true;
					}
				}));

		// Padding.
		// The bottom padding adds the search type's inset (the host shows the details below its toolbar).
		final int paddingBottom = views.mainContainer.getPaddingBottom()
				+ controller.getSearchType().bottomHeight;
		// The left, top and right padding stay as they are; with a layout bottom padding of 16 and
		// a bottomHeight of 56, the bottom padding becomes 72.
		views.mainContainer.setPadding(
				views.mainContainer.getPaddingLeft(),
				views.mainContainer.getPaddingTop(),
				views.mainContainer.getPaddingRight(),
				paddingBottom
		);

		// Fields.
		ProjectFormHelper.addProjectFields(
				project, views.inputFields, inflater, views.inputContainer, false);

		// Photo.
		if (project.mainPhoto().isPresent()) {
			// Glide first shows a thumbnail at a tenth of the requested size, then the full photo,
			// using the shared photoOptions.
			views.photo.set(
					com.bumptech.glide.Glide.with(this)
							.load(project.mainPhoto().get())
							.apply(photoOptions)
							.thumbnail(0.1f));
		} else {
			views.photo.setImageResource(R.drawable.placeholder_no_photo);
		}

		// Tags.
		final boolean tagsEnabled = getResources().getBoolean(R.bool.enable_project_tags);
		// When the boolean resource is false, the tags section is hidden and no tag input is
		// created, so inputFields holds no TAGS entry.
		views.tagsLayout.setVisibility(tagsEnabled ? View.VISIBLE : View.GONE);
		if (tagsEnabled) {
			final View tagAddView = inflater.inflate(R.layout.item_tag_add, views.tagsContainer, false);
			final ViewGroup inputContainer = (ViewGroup) tagAddView.findViewById(R.id.item_tag_add_input_container);
			final InputFieldFactory.InputViewHolder tagHolder = InputFieldFactory.createInputOfType(
					inflater,
					inputContainer,
					getString(R.string.project_details_tags_name),
					false,
					InputFieldFactory.InputType.AUTOCOMPLETE_TEXT);
			// The tag input goes into inputFields next to the form fields, the map that
			// loadTagSuggestions later receives.
			views.inputFields.put(ProjectFormHelper.ProjectField2.TAGS, tagHolder.editText);
			inputContainer.addView(tagHolder.root);
			tagAddView.findViewById(R.id.item_tag_add).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// Add the tag once the click has been handled.
					v.post(new Runnable() {
						@Override
						public void run() {
							final LocalTag tag = new LocalTag(tagHolder.editText.getText().toString(), LocalTag.ProjectTagCategory.CUSTOM.dbValue);
							// The tag is added only when addTagOfCategory returns true; then its
							// view is inserted, the input is cleared and the keyboard is hidden.
							if (project.addTagOfCategory(tag, LocalTag.ProjectTagCategory.CUSTOM)) {
								addTagView(LayoutInflater.from(v.getContext()), tag);
								tagHolder.editText.setText("");
								ViewAnimations.hideKeyboard(v);
							} else {
								String error;
								// An empty name shows the empty-name error; any other refused
								// name, such as an existing one, shows the existing-tag error.
								if (tag.name().isEmpty()) {
									error = getString(R.string.project_details_tags_error_empty);
								} else  {
									error = getString(R.string.project_details_tags_error_existing);
								}
								tagHolder.editText.setError(error);
							}
						}
					});
				}
			});
			// The add view sits at index 0 of tagsContainer, which is why addTagView inserts tag
			// views at index 1.
			views.tagsContainer.addView(tagAddView);

			// Add existing tags.
			final List<LocalTag> existingTags = project.tagsOfCategory(LocalTag.ProjectTagCategory.CUSTOM);
			// Each tag is inserted at index 1, so the list order is reversed on screen: tags A
			// then B give the container order add view, B, A.
			for (final LocalTag tag : existingTags) {
				addTagView(inflater, tag);
			}
		}

		// Suggestions are loaded even when tags are disabled; the TAGS entry is then absent from
		// inputFields.
		ProjectFormHelper.loadTagSuggestions(subscriptions, getContext(), project, views.inputFields, productListView);

		return view;
	}

	/**
	 * Inflates one tag row, wires its delete button, inserts it just below the add view and
	 * animates it in.
	 */
	private void addTagView(final LayoutInflater inflater, final LocalTag tag) {
		final View view = inflater.inflate(R.layout.item_tag, views.tagsContainer, false);
		final TextView name = (TextView) view.findViewById(R.id.item_tag_name);
		final View delete = view.findViewById(R.id.item_tag_delete);
		name.setText(tag.name());
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The tag leaves the project at once; only the view removal waits for the
				// animation.
				project.tags().remove(tag);

				final ViewAnimations.AnimationBuilder animation = ViewAnimations.AnimationBuilder.of(view, ViewAnimations.AnimationType.EXPAND_HEIGHT);
				animation.endAction = new Runnable() {
					@Override
					public void run() {
						// The removal is posted to the container so that it runs after the
						// animation's end callback has returned.
						views.tagsContainer.post(new Runnable() {
							@Override
							public void run() {
								views.tagsContainer.removeView(view);
							}
						});
					}
				};
				animation.start();
			}
		});
		// Index 1 keeps the add view first and puts the newest tag directly under it.
		views.tagsContainer.addView(view, 1);
		ViewAnimations.AnimationBuilder.of(view, ViewAnimations.AnimationType.COLLAPSE_HEIGHT).start();
	}

	/** Back from the 3D screen, which may have changed the project: this copy goes, the list shows it again. */
	@Override
	public void onStart() {
		super.onStart();
		if (visualized) {
			refresh();
		}
	}

	@Override
	public void onDestroyView() {
		// Detaching the holder clears its view references and inputFields before the views are
		// destroyed; saveChanges only works while views.attached is set.
		views.detach();
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		// After this line controller is null, so nothing that calls the controller may run once
		// the fragment is detached.
		this.controller.removeListener(this);
		this.controller = null;
		super.onDetach();
	}

	@Override
	public boolean isSelected() {
		// Querying the selection state saves pending edits first.
		saveChanges();
		return super.isSelected();
	}

	@Override
	public boolean isEnabled() {
		saveChanges();
		// Querying the enabled state also saves pending edits before answering.
		return super.isEnabled();
	}

	/** Copies the edited fields into the project and saves it. */
	private void saveChanges() {
		// Without attached views there are no fields to read, so nothing is saved.
		if (views.attached) {
			final Map<ProjectFormHelper.ProjectField2, EditText> fields = views.inputFields;
			final EditText nameField = fields.get(ProjectFormHelper.ProjectField2.NAME);
			// The name is applied only when its field exists. CUSTOMER and LOGIN are handled by
			// updateProjectTag.
			if (nameField != null) {
				project.setName(nameField.getText().toString());
			}
			ProjectFormHelper.updateProjectTag(fields, ProjectFormHelper.ProjectField2.CUSTOMER, project);
			ProjectFormHelper.updateProjectTag(fields, ProjectFormHelper.ProjectField2.LOGIN, project);
			// The updated project is passed to the controller's sort/search state after all fields
			// are applied.
			controller.getSortSearch().update(project);
		}
	}

	@Override
	public void refresh() {
		// Refreshing clears the details by asking the controller for its empty state rather than
		// reloading this project.
		controller.showEmptyState();
	}

	@Override
	public void onCommentsSelected() {
		controller.showEmptyState();
	}

	@Override
	public void setRefreshing(final boolean refreshing) {
	}

	/** UI holder. */
	private final static class ProjectDetailsViews extends ViewPresenter {

		/**
		 * Filled by ProjectFormHelper.addProjectFields and by the tag input, and cleared in
		 * onDetach, so each view creation starts from an empty map.
		 */
		private final Map<ProjectFormHelper.ProjectField2, EditText> inputFields = Maps.newHashMap();
		private View mainContainer;
		private TalrerelImageView photo;
		private ViewGroup inputContainer;
		private ViewGroup tagsContainer;
		private View tagsLayout;
		private ViewGroup buttonsContainer;

		@Override
		public void onAttach(final View root, final Bundle savedInstanceState) {
			// Each field is looked up from the inflated fragment_project_details layout, and each
			// lookup needs its id there.
			this.mainContainer = root.findViewById(R.id.fragment_project_details_main_container);
			this.photo = (TalrerelImageView) root.findViewById(R.id.fragment_project_details_photo);
			this.inputContainer = (ViewGroup) root.findViewById(R.id.fragment_project_details_input_container);
			this.tagsContainer = (ViewGroup) root.findViewById(R.id.fragment_project_details_tags_container);
			this.tagsLayout = root.findViewById(R.id.fragment_project_details_tags_layout);
			this.buttonsContainer = (ViewGroup) root.findViewById(R.id.fragment_project_details_buttons_container);
		}

		@Override
		public void onDetach() {
			// Dropping the references lets the destroyed views be released while the fragment
			// object lives on.
			this.mainContainer = null;
			this.photo = null;
			this.inputContainer = null;
			this.tagsContainer = null;
			this.tagsLayout = null;
			this.buttonsContainer = null;
			this.inputFields.clear();
		}
	}

	/** Glide options for the project photo. */
	private static final com.bumptech.glide.request.RequestOptions photoOptions =
			PhotoUtils.getRequestOptions(PhotoStyle.FIT_CENTER)
					.sizeMultiplier(TextUtils2.memoryScale)
					.dontAnimate()
					.placeholder(R.drawable.placeholder_no_photo)
					.error(R.drawable.placeholder_photo_error);
}
