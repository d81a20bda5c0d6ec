/*
 * Reads and writes projects through the project DAO, and hands related work to the stores
 * reachable through factory: configurations, environment captures and local tags. Reads go through
 * queryProjects, which turns cursor rows into projects with readProject and completes each batch
 * in fillProjects. It then either emits the projects to an emitter or returns them as a list.
 * Writes go through saveProject, which inserts the project row and then its environment, basic
 * configurations and tags, all keyed by the id the insert returns. Create and configuration
 * updates run as Runnables on the cart store's execute(), while searching and deleting return
 * Flowables subscribed on the io scheduler.
 */
package com.talrerel.osmose.core.configuration;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.capture.async.CaptureManager;
import com.talrerel.osmose.core.exception2.ModelException;
import com.talrerel.osmose.core.loading.BatchLoader;
import com.talrerel.osmose.core.loading.DateUtils;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.enums.project.EnvironmentType;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.EnvironmentManager;
import com.talrerel.osmose.core.model.objects.runtime.environments.Room;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.projects.ProjectField;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.projects.ProjectSearch;
import com.talrerel.osmose.core.model.objects.server.ServerCapture;
import com.talrerel.osmose.core.util.ObjectUtils;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.callback.ListCallback;

import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;

import java.io.File;
import java.sql.SQLDataException;
import java.text.ParseException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ProjectStore extends DataLayer {

  public ProjectStore(DataLayerFactory factory) {
    super(factory);
  }

  /**
   * Looked up through factory.dataSource on every call; no field holds it.
   */
  public com.talrerel.osmose.core.c.d.store.ProjectStore projectDao() {
    return factory.dataSource
                  .cartStore()
                  .projectStore();
  }

  /* ------------%<------------------------------------------------------ */
  /*   GETTERS
  /* ------------%<------------------------------------------------------ */

  public Flowable<Project> searchProjects(final Optional<ProjectSearch> search) {
    // Each subscription runs queryProjects with its emitter and skipChildren true, so projects are
    // pushed as they load and the returned list stays empty. BUFFER keeps every emitted project
    // for a slow downstream, and subscribeOn moves the query onto the io scheduler.
    return Flowable.create(new FlowableOnSubscribe<Project>() {
                   @Override
                   public void subscribe(final FlowableEmitter<Project> subscriber) {
                     queryProjects(Optional.<FlowableEmitter<? super Project>>of(subscriber), true, search);
                   }
                 }, io.reactivex.BackpressureStrategy.BUFFER)
              .subscribeOn(io.reactivex.schedulers.Schedulers.io());
  }

  /**
   * The subscriber argument picks the mode. When it is present, projects go to the emitter through
   * loader.sink and an empty list is returned. When it is absent, the list from loader.collect()
   * is returned. Exceptions are caught in both modes: with an emitter they go to onError; without
   * one an empty list is returned.
   */
  public List<Project> queryProjects(final Optional<FlowableEmitter<? super Project>> subscriber,
                                     final boolean skipChildren, final Optional<ProjectSearch> search) {
    List<Project> accumulatedProjects = Lists.newArrayList();
    PropertyCache cursor =
        projectDao().searchProjects(skipChildren, Optional.absent(),
                           search);
    try {
      final BatchLoader loader = BatchLoader.create(10);
      loader.cursor = cursor;
      // When a search is given, a project is dropped as soon as one activated PRICE field rejects
      // its total price. Fields of any other predefined kind pass unchecked, and with no search
      // every project passes.
      loader.filter = new Function<Project, Boolean>() {
        @Override
        public Boolean apply(final Project project) {
          if (search.isPresent()) {
            for (final ProjectField projectField : search.get()
                                                         .activatedPredefinedFields()) {
              switch (projectField.predefined.get()) {
                case PRICE:
                  if (!projectField.isValid(project.getTotalPrice())) {
                    return false;
                  }
                  break;
              }
            }
          }

          return true;
        }
      };
      // A row whose date fails to parse becomes absent here, and readProject also deletes that
      // project from storage.
      loader.optionalMapper = new Function<PropertyCache, Optional<Project>>() {
        @Override
        public Optional<Project> apply(final PropertyCache input) {
          return readProject(input);
        }
      };
      // fillProjects receives each batch and may remove projects from it before they are handed
      // on.
      loader.batchConsumer = (ListCallback<List>) this::fillProjects;
      if (subscriber.isPresent()) {
        loader.sink = subscriber.get();
        loader.collect();
      } else {
        accumulatedProjects = loader.collect();
      }
      // Completion is sent only when collection finished without throwing and the subscriber is
      // still active.
      if (subscriber.isPresent() && !subscriber.get()
                                       .isCancelled()) {
        subscriber.get().onComplete();
      }

      return accumulatedProjects;
    } catch (final Exception e) {
      if (subscriber.isPresent()) {
        subscriber.get().onError(e);
      }

      return accumulatedProjects;
    } finally {
      cursor.load();
    }
  }

  /**
   * Reads the project with the given id with skipChildren false. Only the first cursor row is
   * read; with no row the result is absent, and load() runs either way.
   */
  public Optional<Project> findProject(final long projectId) {
    PropertyCache cursor =
        projectDao().searchProjects(false, Optional.of(projectId),
                           (Optional<ProjectSearch>) Optional.<ProjectSearch>absent());
    try {
      return cursor.refresh() ? DataLayerFactory.projects()
                                                .readProject(cursor) : Optional.<Project>absent();
    } finally {
      cursor.load();
    }
  }

  /**
   * Emits the result of projectDao().deleteProject for each id, in list order. It stops once
   * subscriber.isCancelled() is true, and completion is sent only if it never was.
   */
  public Flowable<Long> deleteProjectsById(final List<Long> projectIds) {
    return Flowable.create(new FlowableOnSubscribe<Long>() {
                   @Override
                   public void subscribe(final FlowableEmitter<Long> subscriber) {
                     try {
                       for (final long projectId : projectIds) {
                         if (subscriber.isCancelled()) {
                           break;
                         }
                         // deleteProject's return value is emitted as is. An exception from any
                         // delete ends the loop and goes to onError, so the remaining ids are not
                         // deleted.
                         subscriber.onNext(projectDao().deleteProject(projectId));
                       }

                       if (!subscriber.isCancelled()) {
                         subscriber.onComplete();
                       }
                     } catch (final Exception e) {
                       subscriber.onError(e);
                     }
                   }
                 }, io.reactivex.BackpressureStrategy.BUFFER)
              .subscribeOn(io.reactivex.schedulers.Schedulers.io());
  }

  /* ------------%<------------------------------------------------------ */
  /*   SETTERS
  /* ------------%<------------------------------------------------------ */

  public static void createProject(final ProjectStore store, final Project project,
      final FlowableEmitter<? super Long> subscriber) {
    // Exceptions thrown out of execute() are routed to the emitter's onError instead of to the
    // caller.
    try {
      store.factory.dataSource
                   .cartStore()
                   .execute(ProjectCreateTask.create(store, project, subscriber));
    } catch (final Exception e) {
      subscriber.onError(e);
    }
  }

  /**
   * Save a project along with all its configurations and captures
   */
  public void saveProject(final Project project, final boolean includeChildren) {
    // The id returned by insertProject is used for every link below. It is written back into project only
    // at the end, before linkTags, so the tags are linked with the stored id.
    final long projectId =
        projectDao().insertProject(project, includeChildren);
    final CaptureManager captureManager = factory.getEnvironments();
    final EnvironmentManager environmentManager = project.environment();

    // Only the branch matching the environment's type runs, so this method stores at most one kind
    // of environment data. Each branch does nothing when its collection is empty.
    switch (environmentManager.type()) {
      case ROOM_3D:
        if (!environmentManager.room()
                               .isEmpty()) {
          final Room room = environmentManager.room();
          // The room's configuration is saved first, and its new id is paired with the project id
          // for insertEnvironmentRooms.
          final List<Pair<Long, Long>> configurationLinker =
              Lists.newArrayList();
          configurationLinker.add(new Pair<Long, Long>(projectId,
                                                       captureManager.factory
                                                                     .getConfigurations()
                                                                     .saveConfiguration(room.configuration())));
          captureManager.dao()
                        .insertEnvironmentRooms(configurationLinker);
        }
        break;

      case SERVER_CAPTURE:
        if (!environmentManager.serverCaptures()
                               .isEmpty()) {
          final ServerCapture capture =
              environmentManager.serverCaptures()
                                .capture()
                                .get();
          final List<Pair<Long, Long>> captureLinker =
              Lists.newArrayList();
          // The server capture itself is not saved here; only a link between the project id and
          // the capture's existing id is written.
          captureLinker.add(new Pair<Long, Long>(projectId, capture.id()));
          final List<Long> captureLinkResult =
              captureManager.dao()
                            .insertPrecomputedCaptures(captureLinker);
          // An empty result or a negative first id counts as a failed link. The ModelException
          // then ends the save after the project row has already been inserted.
          if (captureLinkResult.isEmpty() || captureLinkResult.get(0) < 0) {
            throw new ModelException("Cannot link server capture");
          }
        }
        break;

      case USER_CAPTURE:
        if (!environmentManager.userCaptures()
                               .isEmpty()) {
          final Set<UserCapture> captures =
              environmentManager.userCaptures().all();
          captureManager.saveCaptures(BaseCapture.CaptureType.USER, captures, projectId);
        }
        break;

      case WHITEPAGE_CAPTURE:
        if (!environmentManager.whitePageCaptures()
                               .isEmpty()) {
          final WhitePageCapture capture =
              environmentManager.whitePageCaptures()
                                .capture()
                                .get();
          // The single white-page capture is wrapped in a set so that it goes through the same
          // saveCaptures path as user captures.
          captureManager.saveCaptures(BaseCapture.CaptureType.WHITEPAGE, Sets.newHashSet(capture), projectId);
        }
        break;

      default:
        break;
    }

    final List<Long> configurationIds =
        Lists.newArrayListWithCapacity(project.basicConfigurations()
                                     .size());

    // Each basic configuration is saved as a new row, and all returned ids are linked in the
    // single addConfigs call below.
    for (final Configuration config : project.basicConfigurations()) {
      configurationIds.add(factory.getConfigurations()
                                                   .saveConfiguration(config));
    }

    projectDao().addConfigs(projectId, configurationIds);

    project.setId(projectId);
    factory.getLocalTags()
           .linkTags(project);
  }

  /**
   * Works like createProject: it submits a task and sends exceptions from execute() to the
   * emitter. Note that ProjectConfigurationsTask.create takes the subscriber third, not last.
   */
  public static void updateConfigurations(final ProjectStore store, final Collection updatedConfigs,
      final Project project, final Collection newConfigIds, final Collection oldConfigIds,
      final FlowableEmitter<? super Project> subscriber) {
    try {
      store.factory.dataSource
                   .cartStore()
                   .execute(ProjectConfigurationsTask.create(store,
                       updatedConfigs,
                       subscriber,
                       project,
                       newConfigIds,
                       oldConfigIds));
    } catch (final Exception e) {
      subscriber.onError(e);
    }
  }

  /**
   * Returns optionalProject unchanged unless the version reports projects as displayed. In that
   * case, when shouldUpdate is true, a copy of original is saved synchronously and returned.
   * Otherwise, when optionalProject holds a stored project (id above 0), original's photo is
   * placed on it and that project is returned.
   */
  public Optional<Project> prepareProject(final Project original,
      final Optional<Project> optionalProject, final boolean shouldUpdate) {
    if (factory.getVersion()
               .areProjectsDisplayed()) {
      // An id above 0 marks original as already stored; 0 or below is treated as not yet stored.
      final boolean alreadyCreated = original.id() > 0;
      if (shouldUpdate) {
        // The copy is saved rather than original, so the id saveProject assigns lands on the copy
        // and original's id is unchanged.
        final Project updatedProject = original.copy();
        updatedProject.prepareForCreation(alreadyCreated, alreadyCreated);
        // Example: original with id 0 and a photo gives alreadyCreated false, so the copy is
        // prepared with (false, false) and given original's photo before saving. A stored original
        // leaves the copy's photo as copy() and prepareForCreation set it.
        if (!alreadyCreated) {
          updatedProject.setPhoto(original.photo());
        }

        saveProject(updatedProject, true);

        return Optional.of(updatedProject);
      } else if (optionalProject.isPresent() && optionalProject.get()
                                                       .id() > 0) {
        final Project actual =
            optionalProject.get();
        final Optional<String> oldPhoto =
            actual.photo();
        if (original.photo()
                    .isPresent()) {
          Optional<String> newPhoto;
          // A stored original's photo file is copied to a new timestamp-named file in the project
          // screenshot cache, so the two projects do not point at the same file. An unsaved
          // original's photo path is reused as is.
          if (alreadyCreated) {
            final Optional<String> target =
                Optional.of(new File(FileCache.cacheDirectory(DirectoryType.PROJECT_SCREENSHOT),
                                    ObjectUtils.timestampFileName()).getAbsolutePath());
            newPhoto = Optional.fromNullable(FileCache.copyFileTo(original.photo()
                                                               .get(), target.get()));
          } else {
            newPhoto = original.photo();
          }

          // When copyFileTo returns null, newPhoto is absent: actual keeps its old photo and
          // nothing is saved or deleted. Otherwise the write is passed to scheduleSave and the old
          // photo file is deleted.
          if (newPhoto.isPresent()) {
            actual.setPhoto(newPhoto);
            scheduleSave(actual);
            FileCache.deleteFile(oldPhoto);
          }
        }

        return Optional.of(actual);
      }
    }

    // Also reached when shouldUpdate is false and optionalProject is absent or has an id of 0 or
    // below.
    return optionalProject;
  }

  /**
   * Writes the name and photo of a stored project, then links its tags.
   */
  public void updateProject(final Project project) {
    projectDao().updateProject(project);
    factory.getLocalTags()
           .linkTags(project);
  }

  /**
   * Performs the same steps as updateProject, but as a task given to the cart store's execute()
   * rather than directly.
   */
  private void scheduleSave(final Project project) {
    factory.dataSource
           .cartStore()
           .execute(new Runnable() {
             @Override
             public void run() {
               projectDao().updateProject(project);
               factory.getLocalTags()
                      .linkTags(project);
             }
           });
  }

  /**
   * Reads columns in order: 0 id, 1 name, 2 last update date, 3 environment type, and 4 an
   * optional photo. If DateUtils.parse rejects the date, the project is deleted by the id already
   * read and absent is returned, so the row is dropped from the results.
   */
  private Optional<Project> readProject(final PropertyCache cursor) {
    final Project project = new Project();
    project.setId(cursor.getLong(0));
    try {
      project.setName(cursor.getString(1));
      project.setLastUpdateDate(DateUtils.parse(cursor.getString(2)));
      project.environment()
             .setType(EnvironmentType.fromValue(cursor.getString(3)));
      project.setPhoto(cursor.findString(4));
    } catch (final ParseException e) {
      projectDao().deleteProject(project.id());
      return Optional.absent();
    }

    return Optional.of(project);
  }

  /**
   * Completes a batch of bare projects in place. It loads environment data, then tags, then linked
   * configurations and their contents. Projects whose loading fails are removed from the list and
   * then deleted through deleteProjectsById, so the list must be mutable.
   */
  public void fillProjects(final List<Project> projects) {
    // Groups projects by id because the same id may appear more than once; every project sharing
    // an id gets the same configurations and is removed together.
    Map<Long, List<Project>> idProjectMap = Maps.newHashMapWithExpectedSize(projects.size());
    for (final Project project : projects) {
      List<Project> projectList = idProjectMap.get(project.id());
      if (projectList == null) {
        projectList = Lists.newArrayListWithCapacity(1);
        idProjectMap.put(project.id(), projectList);
      }

      projectList.add(project);
    }

    final CaptureManager captureManager = factory.getEnvironments();
    final List<Long> projectsToRemove = Lists.newArrayList();
    for (final Project project : projects) {
      // Every loader runs even after one fails, because &= does not short-circuit; a single false
      // marks the project for removal.
      boolean flag = true;
      flag &= captureManager.loadConfiguration(project);

      flag &= captureManager.loadServerCapture(project);
      flag &= captureManager.loadUserCaptures(project);
      flag &= captureManager.loadWhitePageCapture(project);

      if (!flag) {
        projectsToRemove.add(project.id());
      }
    }

    for (final long projectId : projectsToRemove) {
      projects.removeAll(idProjectMap.get(projectId));
    }

    // Tags are loaded only for projects still in the list after the removals above.
    factory.getLocalTags()
           .loadTags(projects, TagStore.FillMode.FILL);

    // The link query covers every grouped id, including ids removed above. Column 0 is the
    // configuration id and column 1 the project id.
    final PropertyCache cursor = projectDao().configLinks(idProjectMap.keySet());
    try {
      while (cursor.refresh()) {
        Optional<Configuration> configuration;
        boolean configBroken = false;
        try {
          configuration = factory.getConfigurations()
                                                  .loadStoredConfiguration(cursor.getLong(0));
        } catch (SQLDataException e) {
          configuration = Optional.absent();
          configBroken = true;
        }
        final long projectId = cursor.getLong(1);
        if (configuration.isPresent()) {

          final List<Project> loadedProjects = idProjectMap.get(projectId);
          // The first project with the id receives the loaded configuration and each later one a
          // copy(). Example: ids [7, 7] give the first project the configuration and the second
          // config.copy(), so no two projects share one instance.
          for (int i = 0; i < loadedProjects.size(); i++) {
            if (i == 0) {
              loadedProjects.get(i)
                            .addConfiguration(configuration.get());
            } else {
              loadedProjects.get(i)
                            .addConfiguration(configuration.get()
                                                               .copy());
            }
          }
        } else if (configBroken) {
          projectsToRemove.add(projectId);
          projects.removeAll(idProjectMap.get(projectId));
        }
      }

      final List<Configuration> configurationList =
          Lists.newArrayListWithCapacity(projects.size() * 2);
      for (final Project project : projects) {
        configurationList.addAll(project.allConfigurations());
      }
      // All configurations of the remaining projects are filled in one call.
      factory.getConfigurations()
                          .fillConfigurations(configurationList);
      if (!projectsToRemove.isEmpty()) {
        // Deletion runs as a subscription with empty handlers, so results and errors are ignored.
        // It runs on the io scheduler set by deleteProjectsById.
        deleteProjectsById(projectsToRemove).subscribe(ignored -> { }, error -> { });
      }
    } finally {
      cursor.load();
    }

  }

}
