/*
 * Saves projects and captures on a background io thread and hands results back on the scheduler
 * from the app settings. Methods that create a project first prepare a working project and then go
 * through createProjectCopy. That method resets ids, drops environment data that does not match
 * the environment type, and either stores the copy or returns it unsaved. Each background job is
 * registered in the inherited subscriptions under an Action key. saveProject, update and
 * updateProject all use the SAVE_PROJECT key. Errors are either reported through the app settings
 * or passed to a caller-supplied consumer.
 */
package com.talrerel.osmose.core.project.persistence;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.analytics.AnalyticsSink.ApplicationAction;
import com.talrerel.osmose.core.analytics.AnalyticsTracker;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.analytics.AppSettings.Section;
import com.talrerel.osmose.core.app.service.BaseLifecycle;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.cache.ProjectSummary;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.configuration.ProjectStore;
import com.talrerel.osmose.core.capture.async.CaptureManager;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.core.util.callback.ListCallback;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public final class DefaultProjectPersister extends BaseLifecycle implements ProjectPersister {
  /**
   * Keys for the jobs held in subscriptions. Jobs of the same kind share a key, so a new job is
   * registered under the key used by the previous one.
   */
  public enum Action {
    REMOVE,

    // Project management
    CREATE_PROJECT, SAVE_PROJECT,

    // Capture editing
    SAVE_BASE_CAPTURE
  }

  /**
   * Builds a new project from the session's project with its configurations emptied or cut down to
   * one, applies the given summary, and creates it through createProjectCopy.
   */
  @Override
  /** {@inheritDoc} */
  public final void resetConfigurations(final ProjectState session,
      final ProjectSummary projectSummary,
      final ListCallback<Project> onCreatedCallback) {
    /* Copy the current project */
    final ProjectState sessionCopy = session.duplicate();
    // A multi-configurable project loses every configuration. Any other project keeps only the
    // first key in the key set's iteration order. For example, keys 7, 9 and 12 in that order keep
    // 7 and remove 9 and 12.
    if (session.isMultiConfigurable()) {
      /* Remove all configurations */
      sessionCopy.project.configurations.clear();
    } else {
      /* Remove all configurations but the first one */
      final Set<Long> configurations = sessionCopy.project.configurations.keySet();
      final Iterator<Long> iterator = configurations.iterator();
      // This skips the first key so that it is not removed. An empty key set leaves nothing to
      // skip or remove.
      if (iterator.hasNext()) {
        iterator.next();
      }
      while (iterator.hasNext()) {
        sessionCopy.project.removeConfiguration(iterator.next());
      }
    }
    /* Apply the new summary */
    ProjectState.applySummary(sessionCopy.project, projectSummary);
    sessionCopy.project.prepareForCreation(true, false);
    /* Create the project copy */
    createProjectCopy(sessionCopy.project, onCreatedCallback);
  }

  @Override
  /** {@inheritDoc} */
  public final void createProject(final ProjectState session,
      final ProjectSummary summary,
      final ListCallback<Project> onCreated) {
    // The project built from the summary goes straight to createProjectCopy, with no configuration
    // trimming.
    final Project projectCopy = session.createFromSummary(summary).project;
    createProjectCopy(projectCopy, onCreated);
  }

  @Override
  /** {@inheritDoc} */
  public final void saveUserCapture(final ProjectState session, final UserCapture capture,
      final ListCallback<Project> onCreated) {
    // The new project holds only the given capture. Setting the type to USER_CAPTURE is what stops
    // createProjectCopy from clearing the user captures again.
    final ProjectState sessionCopy = session.duplicate();
    /* Only keep one user capture in the new project */
    sessionCopy.project.environment().userCaptures().clear();
    sessionCopy.project.environment().userCaptures().add(capture);
    sessionCopy.project.environment().setType(EnvironmentType.USER_CAPTURE);
    sessionCopy.project.prepareForCreation(false, false);
    createProjectCopy(sessionCopy.project, onCreated);
  }

  @Override
  /** {@inheritDoc} */
  public final void saveWhitePageCapture(final ProjectState session, final WhitePageCapture capture,
      final ListCallback<Project> onCreated) {
    final ProjectState sessionCopy = session.duplicate();
    /* Only keep one white page capture in the new project */
    sessionCopy.project.environment().whitePageCaptures().clear();
    sessionCopy.project.environment().whitePageCaptures().set(capture);
    // Setting the type to WHITEPAGE_CAPTURE keeps the white page captures when createProjectCopy
    // clears the data of other environment types.
    sessionCopy.project.environment().setType(EnvironmentType.WHITEPAGE_CAPTURE);
    sessionCopy.project.prepareForCreation(false, false);
    createProjectCopy(sessionCopy.project, onCreated);
  }

  /**
   * Creates a copy of {@code project} with reset ids and persists it when the data layer allows it.
   *
   * @param project the project to copy;
   * @param onCreated called with the created copy.
   */
  private void createProjectCopy(final Project project,
                                 final ListCallback<Project> onCreated) {
    // Every change below is made on the copy, not on the project that was passed in.
    final Project copy = project.copy();
    // Make sure the id has been reset.
    copy.setId(-1l);

    // Make sure that the copy has the right name
    if (copy.name().isEmpty()) {
      copy.setName(Model.instance().text(Strings.PROJECT_DEFAULT_NAME));
    }

    // Only the captures or room that match the environment type survive. For example, a
    // USER_CAPTURE environment loses its white page captures and its room but keeps its user
    // captures.
    if (copy.environment().type() != EnvironmentType.USER_CAPTURE) {
      copy.environment().userCaptures().clear();
    }

    if (copy.environment().type() != EnvironmentType.WHITEPAGE_CAPTURE) {
      copy.environment().whitePageCaptures().clear();
    }

    if (copy.environment().type() != EnvironmentType.ROOM_3D) {
      copy.environment().room().clear();
    }

    // The white page draft is cleared whatever the environment type is.
    copy.environment().whitePageDraft().clear();

    // Make sure all configurations need to be resaved
    for (final Configuration configuration : copy.allConfigurations()) {
      // A configuration id of -1 matches the project id reset above, so configurations count as
      // new along with the project.
      configuration.setId(-1l);
    }

    // When the data layer does not display projects, nothing is stored and the caller gets the
    // copy with id -1.
    if (DataLayerFactory.version().areProjectsDisplayed()) {
      final ProjectStore projectStore = DataLayerFactory.projects();
      // The store emits the new id, and onNext writes it into the copy. onCreated runs only on
      // completion, so it sees the stored id. On an error a warning is reported and onCreated is
      // never called.
      subscriptions.replace(
          Action.CREATE_PROJECT,
          Flowable
              .<Long>create(
                  subscriber -> ProjectStore.createProject(projectStore,
                                                           copy,
                                                           subscriber),
                  BackpressureStrategy.BUFFER)
              .subscribeOn(Schedulers.io())
              .observeOn(AppController.getSettings().getScheduler())
              .subscribe(
                  id -> copy.setId(id),
                  throwable -> AppController.getSettings().onReport(
                      ReportBuilder.warning(throwable).withProject(copy).report),
                  () -> {
                    AppController.getSettings().showSections(Section.PROJECTS);
                    onCreated.call(copy);
                  }));

      // This is tracked as soon as the job is subscribed, without waiting for the store to
      // succeed.
      AnalyticsTracker.trackApplicationAction(ApplicationAction.CREATE_PROJECT);

    } else {
      onCreated.call(copy);
    }
  }

  /**
   * Stores the given configurations for an already stored project. The result goes to onUpdated,
   * or the failure goes to onError.
   */
  public final void updateProject(Project project,
                                  Collection<Configuration> multiConfigurations,
                                  Collection<Configuration> trimsConfigurations,
                                  Collection<Configuration> basicConfigurations,
                                  ListCallback<Project> onUpdated,
                                  io.reactivex.functions.Consumer<Throwable> onError) {
    // A project id of zero or less, such as the -1 set by createProjectCopy, counts as not stored.
    // The method then returns without calling either callback.
    if (project.id() <= 0) {
      return;
    }

    // Multi and trims configurations are passed to the store as instance ids, while the basic
    // configurations are passed as objects.
    final Collection<Long> multiConfigIds = Lists.newArrayList();
    for (final Configuration configuration : multiConfigurations) {
      multiConfigIds.add(configuration.instanceId());
    }
    final Collection<Long> trimsConfigIds = Lists.newArrayList();
    for (final Configuration configuration : trimsConfigurations) {
      trimsConfigIds.add(configuration.instanceId());
    }

    // If all three collections are empty there is nothing to store, and neither callback is
    // called.
    if (multiConfigIds.isEmpty() && trimsConfigIds.isEmpty() && basicConfigurations.isEmpty()) {
      return;
    }

    /* Save the project */
    final Project persistedProject = new Project();
    final ProjectStore projectStore = DataLayerFactory.projects();
    // The background job works on this copy, so later changes to the caller's project do not reach
    // the store.
    final Project projectCopy = project.copy();
    subscriptions.replace(
        Action.SAVE_PROJECT,
        Flowable
            .<Project>create(
                subscriber -> ProjectStore.updateConfigurations(projectStore,
                                                         basicConfigurations,
                                                         projectCopy,
                                                         multiConfigIds,
                                                         trimsConfigIds,
                                                         subscriber),
                BackpressureStrategy.BUFFER)
            .subscribeOn(Schedulers.io())
            .observeOn(AppController.getSettings().getScheduler())
            .subscribe(
                updatedProject -> updatedProject.copyIn(persistedProject),
                onError,
                () -> {
                  // onUpdated runs before the projects section is shown.
                  onUpdated.call(persistedProject);
                  AppController.getSettings().showSections(Section.PROJECTS);
                }
            ));
  }

  /* (non-Javadoc)
   * @see com.talrerel.osmose.core.project.persistence.ProjectPersister#saveProject(com.talrerel.osmose.core.model.objects.runtime.Project)
   */
  @Override
  public void saveProject(Project project) {
    final ProjectStore projectStore = DataLayerFactory.projects();
    final Project projectCopy = project.copy();
    subscriptions.replace(
        Action.SAVE_PROJECT,
        Completable
            .fromAction(
                (io.reactivex.functions.Action) () -> projectStore.saveProject(projectCopy, true)
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AppController.getSettings().getScheduler())
            .subscribe(
                () -> {
                  AppController.getSettings().showSections(Section.PROJECTS);
                  if (AppController.getPricingService().isResumed()) {
                    AppController.getPricingService().onProjectSaved(project);
                  }
                },
                throwable -> AppController.getSettings().onReport(
                    ReportBuilder.error(throwable).withProject(project).report))
    );
  }

  /** {@inheritDoc} */
  @Override
  public final void update(final Project project) {
    final ProjectStore projectStore = DataLayerFactory.projects();
    final Project projectCopy = project.copy();
    subscriptions.replace(
        Action.SAVE_PROJECT,
        Completable
            .fromAction((io.reactivex.functions.Action) () -> projectStore.updateProject(projectCopy))
            .subscribeOn(Schedulers.io())
            .observeOn(AppController.getSettings().getScheduler())
            .subscribe(
                () -> {
                  ProjectsRefresher.getInstance().run();
                  if (AppController.getPricingService().isResumed()) {
                    AppController.getPricingService().onProjectSaved(project);
                  }
                },
                throwable -> AppController.getSettings().onReport(
                    ReportBuilder.error(throwable).withProject(project).report)));
  }

  /** {@inheritDoc} */
  @Override
  public final void saveBaseCapture(final BaseCapture capture,
                                    final CaptureManager.CaptureAttribute[] attributes,
                                    final io.reactivex.functions.Consumer<Throwable> callback) {
    // Only captures with a positive id are updated. For any other capture no job is started and
    // the callback is never called.
    if (capture.id() > 0) {
      final CaptureManager captureManager = DataLayerFactory.environments();
      final BaseCapture captureCopy = capture.copy();
      subscriptions.replace(
          Action.SAVE_BASE_CAPTURE,
          Completable
              .fromAction(
                  (io.reactivex.functions.Action) () -> captureManager.updateAsync(captureCopy,
                                                                attributes))
              .subscribeOn(Schedulers.io())
              .subscribe(ProjectsRefresher.getInstance(), callback));
    }
  }

  @Override
  /** {@inheritDoc} */
  public void saveProjectWithoutConfigurations(Project project, boolean doCreateCurrent) {
    /* Save project without configuration */
    final Collection<Configuration> basicConfigurations = Lists.newArrayList();
    /* Add basic configurations if available */
    for (final Configuration basicConfigurationToSwap : project.basicConfigurations()) {
      // The configuration is removed from the project right after being collected, so the project
      // passed on no longer holds it.
      basicConfigurations.add(basicConfigurationToSwap);
      /* Remove the configuration from the project */
      project.removeConfiguration(basicConfigurationToSwap.instanceId());
    }
    // If the project has no basic configurations, updateProject returns early and this callback
    // does not run. Errors are reported as warnings by ThrowableReporter.
    updateProject(project,
        Collections.<Configuration>emptyList(),
        Collections.<Configuration>emptyList(),
        basicConfigurations,
        result -> {
          // The stored result is loaded into the pricing service only when the caller asked for it
          // and the service is resumed.
          if (doCreateCurrent && (AppController.getPricingService()).isResumed()) {
            AppController.getPricingService().loadProject(result);
          }
          /* Refresh the projects section */
          AppController.getSettings().showSections(Section.PROJECTS);
        },
        ThrowableReporter.getInstance());
  }
}
