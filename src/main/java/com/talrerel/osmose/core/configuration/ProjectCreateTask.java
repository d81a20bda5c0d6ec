/*
 * Wraps one project save in a Runnable for the cart store. run() stores the project with its
 * children through ProjectStore.saveProject, which sets the project's id to the stored id. Then,
 * unless the emitter was cancelled in the meantime, it emits that id and completes.
 */
package com.talrerel.osmose.core.configuration;

import com.talrerel.osmose.core.model.objects.runtime.Project;

import io.reactivex.FlowableEmitter;

final class ProjectCreateTask implements Runnable {

  private final ProjectStore store;
  private final Project project;
  private final FlowableEmitter<? super Long> subscriber;

  private ProjectCreateTask(final ProjectStore store, final Project project,
      final FlowableEmitter<? super Long> subscriber) {
    this.store = store;
    this.project = project;
    this.subscriber = subscriber;
  }

  public static Runnable create(final ProjectStore store, final Project project,
      final FlowableEmitter<? super Long> subscriber) {
    return new ProjectCreateTask(store, project, subscriber);
  }

  @Override
  public void run() {
    store.saveProject(project, true);
    if (!subscriber.isCancelled()) {
      subscriber.onNext(project.id());
      subscriber.onComplete();
    }
  }
}
