/*
 * Wraps one Project in a public final field.
 */
package com.talrerel.osmose.core.export.json.serializer;

import com.talrerel.osmose.core.model.objects.runtime.Project;

public final class ProjectHolder {
  public final Project project;

  public ProjectHolder(Project project) {
    this.project = project;
  }
}
