/*
 * Drives the project recap screen: loadProject copies a project state, marks which configurations
 * are selected, and derives the view mode and selected configuration, and registered RecapHost
 * views are refreshed after each change. requestOrigin records an action and decides whether a
 * project name is needed, either dispatching at once or showing a ProjectNameDialog whose listener
 * dispatches later. Dispatch builds recap views from the selected configurations, then either
 * sends them and opens the cart or shows them for direct sending, loading saved projects into the
 * pricing service. projectEdit is set only by loadProject, which must run first.
 */
package com.talrerel.osmose.android.activities.presenters;

import android.content.DialogInterface;
import android.os.Bundle;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.CartActivity;
import com.talrerel.osmose.android.activities.fragments.BaseFragment.OpeningMode;
import com.talrerel.osmose.android.activities.dialogs.BaseDialogFragment;
import com.talrerel.osmose.android.activities.dialogs.ProjectNameDialog;
import com.talrerel.osmose.android.listeners.result.ResultListener;
import com.talrerel.osmose.android.mvp.screens.ActivityScreen;
import com.talrerel.osmose.android.mvp.screens.ProjectDetailsView;
import com.talrerel.osmose.android.mvp.screens.RecapHost;
import com.talrerel.osmose.android.mvp.screens.RecapScreen;
import com.talrerel.osmose.android.util.DirectSenderSettings;
import com.talrerel.osmose.android.util.SenderStyles;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.analytics.AppSettings;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.cache.ProjectSummary;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.loader.DisposableMap;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.views.project.ProjectRecapView;
import com.talrerel.osmose.core.model.objects.runtime.views.project.RecapViewsByProject;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RecapController extends BaseFragment implements ProjectDetailsView {
  /**
   * Pending preparation and send work, disposed in onStopScreen.
   */
  protected DisposableMap subscriptions = new DisposableMap();
  /**
   * Registered hosts; every refresh and selection change is pushed to all of them.
   */
  private final Set<RecapHost> views = new HashSet<>();
  private DetailsMode viewMode = DetailsMode.LIST;
  /**
   * Working copy set by loadProject; it stays null until then.
   */
  private ProjectState projectEdit;
  /**
   * Selection flag for each configuration of the loaded project. loadProject rebuilds it, and
   * prepareRecap sends only entries mapped to true.
   */
  private final Map<Configuration, Boolean> configurationSelection =
      Maps.newHashMap();
  private Optional<Configuration> selectedConfiguration = Optional.absent();
  /**
   * Name, photo and project data gathered by requestOrigin and the name dialog, kept across save
   * and restore.
   */
  private final ProjectSummary pendingData = new ProjectSummary();
  /**
   * Action recorded by requestOrigin and read by dispatchOrigin, including when the name dialog
   * returns later.
   */
  private ActionListener.UiAction origin = ActionListener.UiAction.ADD_TO_CART;

  private final ResultListener projectNameListener = summary -> {
    // Runs the recorded action once the dialog supplies a name; this merge passes false where
    // onRestore passes true.
    pendingData.mergeFrom(Optional.of(summary), false);
    dispatchOrigin();
  };

  private final DialogInterface.OnClickListener dialogClickListener =
      DialogClickListener.create(this);

  public RecapController(final ActivityScreen.ScreenDestination screenDestination) {
    super(screenDestination);
  }

  // The negative button of the project name dialog drops the pending photo.
  void onDialogClick(final DialogInterface dialog, final int which) {
    switch (which) {
      case DialogInterface.BUTTON_NEGATIVE:
        deletePendingPhoto();
        break;
      default:
        break;
    }
  }

  @Override
  public void onLoading() {
    // A null view only marks the controller ready.
    addView(null);
  }

  @Override
  public void addView(final RecapHost view) {
    // The view is kept even when the controller is already active; only an inactive call sets the
    // opening mode and ready.
    if (view != null) {
      views.add(view);
    }

    if (isActive()) {
      return;
    }
    openingMode = OpeningMode.NORMAL;
    ready = true;
  }

  @Override
  public void removeView(final RecapHost view) {views.remove(view);}

  @Override
  public void onSave(final Bundle outState) {
    // An inactive controller saves nothing, not even the base class state.
    if (!isActive()) {
      return;
    }
    super.onSave(outState);
    outState.putSerializable(key(PENDING_DATA_KEY), pendingData);
  }

  @Override
  public void onRestore(final Bundle savedInstanceState) {
    super.onRestore(savedInstanceState);
    if (savedInstanceState != null) {
      // A missing entry becomes absent through fromNullable, and the stored summary is merged into
      // pendingData with true rather than replacing it.
      pendingData.mergeFrom(
          Optional.fromNullable(
              (ProjectSummary) savedInstanceState.getSerializable(key(PENDING_DATA_KEY))
          ),
          true
      );
    }
  }

  @Override
  public void onCreateScreen() {
    super.onCreateScreen();
    // onStopScreen clears the dialog listeners, so a project name dialog that is still shown gets them
    // back here.
    final ProjectNameDialog dialog = (ProjectNameDialog) activity
        .getSupportFragmentManager()
        .findFragmentByTag(RecapTarget.PROJECT_NAME.tag(this));
    if (dialog != null) {
      dialog.projectCreationListener = projectNameListener;
      dialog.clickListener = dialogClickListener;
    }
  }

  @Override
  public void onStopScreen() {
    subscriptions.disposeAll();
    // Each RecapTarget dialog still held by the fragment manager has its listeners cleared before
    // the base class stops.
    for (RecapTarget target : RecapTarget.values()) {
      final BaseDialogFragment fragment =
          (BaseDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(target.tag(this));
      if (fragment != null) {
        fragment.clearListeners();
      }
    }
    super.onStopScreen();
  }

  @Override
  public void loadProject(final ProjectState state) {
    configurationSelection.clear();
    projectEdit = state.duplicate();
    final List<Long> transmittedIds = Lists.newArrayList(projectEdit.configurationIds);
    // With no transmitted ids, every configuration starts selected; for example, ids [7] with
    // configurations 7 and 9 selects only 7.
    final boolean isConfigurationSelection = transmittedIds.isEmpty();
    for (final Configuration c : projectEdit.project.basicConfigurations()) {
      configurationSelection.put(
          c,
          isConfigurationSelection || transmittedIds.contains(c.instanceId())
      );
    }
    // The mode counts all configurations, selected or not: 0 gives EMPTY, 1 gives DETAILS_SINGLE,
    // and 2 or more give LIST.
    viewMode = DetailsMode.EMPTY;
    if (configurationSelection.size() > 1) {
      viewMode = DetailsMode.LIST;
    }
    if (configurationSelection.size() == 1) {
      viewMode = DetailsMode.DETAILS_SINGLE;
    }
    // For a mode that shows no list and has content, the map's first key becomes the selected
    // configuration; with one configuration that is the only one.
    if (viewMode.displayList() || !viewMode.hasContent()) {
      selectedConfiguration = Optional.absent();
    } else {
      selectedConfiguration =
          Optional.of(configurationSelection.keySet().iterator().next());
    }
    refreshViews();
  }

  @Override
  public Map<Configuration, Boolean> getConfigurationSelection() {
    // Returns the live map, so changes made through it change the selection directly.
    return configurationSelection;
  }

  @Override
  public Project getProject() {
    return projectEdit.project;
  }

  @Override
  public Optional<Configuration> getSelectedConfiguration() {
    return selectedConfiguration;
  }

  @Override
  public void setConfigurationSelected(
      final Configuration configuration,
      final boolean selected
  ) {
    final boolean changed;
    // changed is true only when the selection goes from none to some or back; for example,
    // deselecting one of two selected configurations leaves it false.
    final boolean hadItems = hasSelectedConfiguration();
    configurationSelection.put(configuration, selected);
    changed = hadItems != hasSelectedConfiguration();
    for (RecapHost host : views) {
      // Every host receives that flag through setRecapVisible and is then told the selection
      // changed.
      host.setRecapVisible(changed);
      host.onCommentsSelected();
    }
  }

  @Override
  public DetailsMode getViewMode() {
    return viewMode;
  }

  @Override
  public boolean hasSelectedConfiguration() {
    // True when any configuration is mapped to true; an empty map gives false.
    return configurationSelection.values().contains(true);
  }

  @Override
  public void showConfigurationDetails(final Configuration configuration) {
    // Several configurations give DETAILS_FROM_LIST, while one gives DETAILS_SINGLE.
    viewMode = configurationSelection.size() > 1
        ? DetailsMode.DETAILS_FROM_LIST
        : DetailsMode.DETAILS_SINGLE;
    selectedConfiguration = Optional.of(configuration);
    refreshViews();
  }

  @Override
  public void showList() {
    viewMode = DetailsMode.LIST;
    selectedConfiguration = Optional.absent();
    refreshViews();
  }

  @Override
  public void openCart() {activity.startActivity(CartActivity.createIntent(activity));}

  @Override
  public void notifyViews() {
    for (RecapHost host : views) {
      host.onCommentsSelected();
    }
  }

  @Override
  public void requestOrigin(
      final Optional<File> photo,
      final ActionListener.UiAction action
  ) {
    // The action is stored first because dispatchOrigin may run later from the name dialog
    // listener.
    origin = action;
    pendingData.setFromProject(projectEdit.project);
    if (photo.isPresent()) {
      pendingData.photo = Optional.of(photo.get().getAbsolutePath());
    } else {
      pendingData.photo = Optional.absent();
    }
    // An unsaved project, with an id of 0 or less, starts with an empty name, which can bring up
    // the name dialog below.
    if (projectEdit.project.id() <= 0) {
      pendingData.name = "";
    }
    final boolean addingToCart = action.equals(ActionListener.UiAction.ADD_TO_CART);
    final boolean displayRecap = DataLayerFactory.version().areProjectsDisplayed();
    // Test if a name must be provided.
    boolean needName = addingToCart || displayRecap;
    // When either condition holds, the name stays needed only if some group returned by
    // groupByProject for the selected configurations reports multiple items.
    if (needName) {
      final List<ProjectRecapView> projectRecapViews = Lists.newArrayList();
      for (final Map.Entry<Configuration, Boolean> entry : configurationSelection.entrySet()) {
        if (entry.getValue()) {
          projectRecapViews.add(
              new ProjectRecapView(
                  entry.getKey(), this.projectEdit.project
              )
          );
        }
      }
      boolean hasMultipleItems = false;
      for (final RecapViewsByProject category : AppController
          .getRecapService()
          .groupByProject(projectRecapViews)) {
        if (!category.hasMultipleItems()) {
          continue;
        }
        hasMultipleItems = true;
        break;
      }
      needName = hasMultipleItems;
    }
    // A name already present skips the dialog; otherwise the dialog's projectNameListener calls
    // dispatchOrigin after a name is entered.
    if (!needName || !pendingData.name.isEmpty()) {
      dispatchOrigin();
    } else {
      final ProjectNameDialog dialog =
          ProjectNameDialog.newInstance(activity, projectEdit.project);
      dialog.projectCreationListener = projectNameListener;
      dialog.clickListener = dialogClickListener;
      dialog.show(activity.fragmentManager(), RecapTarget.PROJECT_NAME.tag(this));
    }
  }

  /**
   * Runs the action saved in origin; each handled case returns, so only an unhandled value reaches
   * the throw at the end.
   */
  private void dispatchOrigin() {
    switch (origin) {
      case ADD_TO_CART:
        final List<ProjectRecapView> projectRecapViews = Lists.newArrayList();
        // The project is copied before preparation, and that same copy is sent and then persisted.
        final Optional<Project> sourceProject  = Optional.of(projectEdit.project.copy());
        // prepareRecap fills projectRecapViews when the Completable runs, so sendRecapViews gets
        // the filled list. Its last argument is true for an unsaved project.
        subscriptions.replace(
            PreparationStep.PROJECT_PREPARATION,
            prepareRecap(projectRecapViews)
                .subscribe(
                    () -> AppController
                        .getRecapService()
                        .sendRecapViews(
                            subscriptions,
                            () -> {
                              persistProject(sourceProject);
                              if (AppController.getPricingService().isResumed()) {
                                // In the 3D view, the origin of the screenshot request becomes
                                // CART.
                                AppController.getPricingService().getState().environmentState.origin =
                                    ActionListener.UiAction.CART;
                              }
                              openCart();
                            },
                            throwable -> activity.onReport(ReportBuilder.warning(throwable).report),
                            projectRecapViews,
                            sourceProject,
                            projectEdit.project.id() <= 0
                        ),
                    throwable ->
                        activity.onReport(ReportBuilder.warning(throwable).report)
                )
        );
        return;
      case DIRECT_SEND_BUTTON_MAIN: {
        // get() on an absent Guava Optional throws IllegalStateException, so a mail sender must be
        // configured for this action.
        final SenderStyles.SenderStyle style = DirectSenderSettings.getMailSender(activity).get();
        sendDirect(style);
        return;
      }
      case DIRECT_SEND_BUTTON_SECONDARY: {
        // As above, a link sender must be present here.
        final SenderStyles.SenderStyle style = DirectSenderSettings.getLinkSender(activity).get();
        sendDirect(style);
        return;
      }
    }
    throw new IllegalArgumentException("Unsuported origin : " + origin.name());
  }

  /**
   * Prepares the recap views, then shows them on the first recap screen any host provides; with no
   * such screen, nothing is shown. The first callback deletes the pending photo, and the second
   * prepares and persists one project per group.
   */
  private void sendDirect(final SenderStyles.SenderStyle style) {
    final List<ProjectRecapView> projectRecapViews = Lists.newArrayList();
    subscriptions.replace(
        PreparationStep.PROJECT_PREPARATION,
        prepareRecap(projectRecapViews)
            .subscribe(
                () -> {
                  RecapScreen screen = null;
                  for (RecapHost view : views) {
                    screen = view.getRecapScreen();
                    if (screen != null) {
                      break;
                    }
                  }
                  if (screen != null) {
                    screen.showRecapViews(
                        projectRecapViews,
                        style,
                        this::deletePendingPhoto,
                        () -> {
                          for (final RecapViewsByProject project : AppController.getRecapService().groupByProject(projectRecapViews)) {
                            // Each group is prepared against the edited project and flagged as new
                            // when the edited project has no saved id.
                            final boolean isNewProject = projectEdit.project.id() <= 0;
                            final Optional<Project> synched = DataLayerFactory
                                .projects()
                                .prepareProject(project.project(), Optional.of(projectEdit.project), isNewProject);
                            if (activity != null) {
                              activity.setFilters(AppSettings.Section.PROJECTS);
                            }
                            persistProject(synched);
                          }
                        }
                    );
                  }
                },
                throwable -> activity.onReport(ReportBuilder.warning(throwable).report)
            )
    );
  }

  /**
   * Does nothing for an absent project. Otherwise the pricing state takes the project's id before
   * loading it, and the edited project then copies it in.
   */
  private void persistProject(final Optional<Project> sourceProject) {
    if (sourceProject.isPresent()) {
      AppController.getPricingService().getState().currentState.project.setId(
          sourceProject.get().id()
      );
      AppController.getPricingService().loadProject(
          sourceProject.get()
      );
      projectEdit.project.copyIn(sourceProject.get());
    }
  }

  /**
   * Removes the cached photo file and clears the path; with no photo it does nothing.
   */
  void deletePendingPhoto() {
    if (pendingData.photo.isPresent()) {
      FileCache.deleteFile(
          pendingData.photo
      );
      pendingData.photo = Optional.absent();
    }
  }

  /**
   * Used through key(), like the dialog tags.
   */
  final private static String PENDING_DATA_KEY = "PENDING_DATA_KEY";

  private enum RecapTarget {
    PROJECT_NAME;

    public String tag(BaseFragment fragment) {
      // The tag is scoped by the fragment key, so onCreateScreen and onStopScreen find the dialog that
      // was shown.
      return fragment.key("RecapControllerDialog-" + name());
    }
  }

  /**
   * One key shared by add-to-cart and direct sending, so a new preparation is stored in place of
   * the pending one.
   */
  private enum PreparationStep {PROJECT_PREPARATION}

  // Names the pending project and collects the selected configurations into target.
  private io.reactivex.Completable prepareRecap(final List<ProjectRecapView> target) {
    // fromAction defers this work until subscription, and it runs on the subscribing thread
    // because no scheduler is set. The default name applies only to an empty name, and each
    // selected configuration's id is set to -1 before it is wrapped.
    return io.reactivex.Completable.fromAction((io.reactivex.functions.Action) () ->{
      pendingData.name = pendingData.name.isEmpty()
          ? readString(R.string.button_project_creation_default_name)
          : pendingData.name;
      final ProjectState copy = projectEdit.createFromSummary(pendingData);
      copy.project.setPhoto(pendingData.photo);
      for (final Map.Entry<Configuration, Boolean> entry : configurationSelection.entrySet()) {
        if (entry.getValue()) {
          entry.getKey().setId(-1L);
          target.add(
              new ProjectRecapView(
                  entry.getKey(), copy.project
              )
          );
        }
      }
    });
  }
  /**
   * Each host redraws the recap and then handles the selection change, in that order.
   */
  private void refreshViews() {
    for (RecapHost controller : views) {
      controller.showRecap();
      controller.onCommentsSelected();
    }
  }
}
