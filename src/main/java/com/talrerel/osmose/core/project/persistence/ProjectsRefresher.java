package com.talrerel.osmose.core.project.persistence;

import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.app.controller.Navigator.Section;

import io.b.d.a_2;

/**
 * Shared stateless completion callback whose only effect is refreshing the projects section.
 */
final class ProjectsRefresher implements a_2 {
  private static final ProjectsRefresher INSTANCE = new ProjectsRefresher();

  private ProjectsRefresher() {}

  public static a_2 getInstance() { return INSTANCE; }

  @Override
  public final void a() {
    AppController.getSettings().showSections(Section.PROJECTS);
  }
}
