/*
 * Holds the editable summary of a project: new flag, photo, name, customer tag and login tag.
 * setFromProject reads these from a Project, and mergeFrom copies them from another summary.
 * ProjectState.applySummary writes the same values back onto a Project.
 */
package com.talrerel.osmose.core.cache;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.model.objects.runtime.Project;

import java.io.Serializable;

public final class ProjectSummary implements Serializable {
  /**
   * setFromProject sets this to false, and mergeFrom copies it whatever the copyAllIfEmptyPresent
   * flag says.
   */
  public boolean isNew = true;
  public Optional<String> photo = Optional.absent();
  public String name = "";
  public Optional<LocalTag> customerTag = Optional.absent();
  public Optional<LocalTag> loginTag = Optional.absent();

  /**
   * Copies the values of the given summary into this one. Absent or empty values are only copied
   * when copyAllIfEmptyPresent is set.
   */
  public final void mergeFrom(
      final Optional<ProjectSummary> model, final boolean copyAllIfEmptyPresent) {
    // An absent model leaves this summary unchanged, isNew included.
    if (model.isPresent()) {
      this.isNew = model.get().isNew;
      if (copyAllIfEmptyPresent || model.get().photo.isPresent()) {
        this.photo = model.get().photo;
      }
      // Example: with the flag false, a model name "" keeps the current name; with the flag true,
      // the current name becomes "".
      if (copyAllIfEmptyPresent || !model.get().name.isEmpty()) {
        this.name = model.get().name;
      }
      if (copyAllIfEmptyPresent || model.get().customerTag.isPresent()) {
        this.customerTag = model.get().customerTag;
      }
      if (copyAllIfEmptyPresent || model.get().loginTag.isPresent()) {
        this.loginTag = model.get().loginTag;
      }
    }
  }

  /** Sets this summary from the given project. */
  public final void setFromProject(final Project fromProject) {
    this.isNew = false;
    this.photo = fromProject.photo();
    this.name = fromProject.name();
    // Only the first tag of each category is kept, matching the single tag applySummary puts back.
    this.customerTag = fromProject.firstTagOfCategory(LocalTag.ProjectTagCategory.CUSTOMER_NAME);
    this.loginTag = fromProject.firstTagOfCategory(LocalTag.ProjectTagCategory.USER_LOGIN);
  }
}
