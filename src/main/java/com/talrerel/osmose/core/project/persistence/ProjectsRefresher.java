/*
 * Stateless singleton action that shows the projects section when run. It is used as a completion
 * callback by the persister.
 */
package com.talrerel.osmose.core.project.persistence;

import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.analytics.AppSettings.Section;

import io.reactivex.functions.Action;

final class ProjectsRefresher implements Action {
  private static final ProjectsRefresher INSTANCE = new ProjectsRefresher();

  private ProjectsRefresher() {}

  public static Action getInstance() { return INSTANCE; }

  @Override
  public final void run() {
    AppController.getSettings().showSections(Section.PROJECTS);
  }
}
