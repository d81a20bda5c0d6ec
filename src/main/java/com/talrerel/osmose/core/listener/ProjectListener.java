/*
 * Callback contract to show a project and to pass a loading flag.
 */
package com.talrerel.osmose.core.listener;

import com.talrerel.osmose.core.model.objects.runtime.Project;

public interface ProjectListener {
  void showProject(final Project project);

  void setLoading(final boolean loading);
}
