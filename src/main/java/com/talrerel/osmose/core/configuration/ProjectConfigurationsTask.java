/*
 * Applies configuration changes to a stored project as one Runnable, then reports the project to
 * an RxJava emitter. run() works in a fixed order. It unlinks the configurations in updatedConfigs
 * from the project, saves each configuration named in newConfigIds and links the returned ids, and
 * rewrites each configuration named in oldConfigIds through the configuration DAO. Last, it emits
 * the project and completes. The emitter's cancellation is checked between steps, so a cancelled
 * subscriber can skip the unlink and cut the save loop short, but the link and update steps still
 * run.
 */
package com.talrerel.osmose.core.configuration;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;

import io.reactivex.FlowableEmitter;

import java.util.Collection;
import java.util.List;

final class ProjectConfigurationsTask implements Runnable {

  private final ProjectStore store;
  /**
   * Raw collection read as Configuration objects in run(); only their ids are used, to unlink them
   * from the project.
   */
  private final Collection updatedConfigs;
  private final FlowableEmitter<? super Project> subscriber;
  private final Project project;
  /**
   * Raw collection read as Long ids of configurations held by the project that get saved as new
   * rows.
   */
  private final Collection newConfigIds;
  /**
   * Raw collection read as Long ids of configurations whose existing rows are rewritten with
   * update().
   */
  private final Collection oldConfigIds;

  private ProjectConfigurationsTask(final ProjectStore store, final Collection updatedConfigs,
      final FlowableEmitter<? super Project> subscriber, final Project project,
      final Collection newConfigIds, final Collection oldConfigIds) {
    this.store = store;
    this.updatedConfigs = updatedConfigs;
    this.subscriber = subscriber;
    this.project = project;
    this.newConfigIds = newConfigIds;
    this.oldConfigIds = oldConfigIds;
  }

  /**
   * Callers get only a Runnable; ProjectStore.updateConfigurations passes it to the cart store's
   * execute().
   */
  public static Runnable create(final ProjectStore store, final Collection updatedConfigs,
      final FlowableEmitter<? super Project> subscriber, final Project project,
      final Collection newConfigIds, final Collection oldConfigIds) {
    return new ProjectConfigurationsTask(store,
        updatedConfigs,
        subscriber,
        project,
        newConfigIds,
        oldConfigIds);
  }

  @Override
  public void run() {
    // Unlinking is skipped when there is nothing to remove or when subscriber.isCancelled() is already true.
    if (!updatedConfigs.isEmpty() && !subscriber.isCancelled()) {
      // Ids are gathered first so that removeConfigs is a single call covering the whole
      // collection.
      final List<Long> configIds = Lists.newArrayList();
      for (final Configuration configuration : (Collection<Configuration>) updatedConfigs) {
        configIds.add(configuration.getId());
      }
      store.projectDao()
           .removeConfigs(project.id(), configIds);
    }

    final List<Long> savedConfigIds =
        Lists.newArrayListWithCapacity(newConfigIds.size());
    for (final Long id : (Collection<Long>) newConfigIds) {
      if (subscriber.isCancelled()) {
        break;
      }

      // Every id in newConfigIds and oldConfigIds must belong to one of the project's
      // configurations, since get() is called on the lookup directly.
      final Configuration config =
          project.getConfiguration(id, true)
                 .get();

      // saveConfiguration returns the stored id, which replaces the config's in-memory id; that
      // same id is what gets collected for linking.
      config.setId(store.factory.getConfigurations()
                                                      .saveConfiguration(config));

      savedConfigIds.add(config.getId());
    }

    // Configurations saved before a break are still linked here. The old-configuration updates
    // below run whatever subscriber.isCancelled() returns.
    store.projectDao()
                      .addConfigs(project.id(), savedConfigIds);

    for (final Long configId : (Collection<Long>) oldConfigIds) {
      final ConfigurationLoader configLoader =
          store.factory.getConfigurations();
      final Configuration newConfig =
          project.getConfiguration(configId, true)
                 .get();
      configLoader.dao()
                  .update(newConfig);
    }

    // Emission happens only after all database work, so the subscriber receives the project with
    // its newly saved configuration ids already set.
    if (!subscriber.isCancelled()) {
      subscriber.onNext(project);
      subscriber.onComplete();
    }
  }

}
