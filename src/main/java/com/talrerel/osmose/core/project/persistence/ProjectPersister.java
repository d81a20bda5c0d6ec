/*
 * Contract for creating, saving and updating projects, their configurations and their captures.
 * Methods that take a ListCallback or a Consumer report their result or failure through it, while
 * saveProject and update only report failures internally.
 */
package com.talrerel.osmose.core.project.persistence;

import com.talrerel.osmose.core.cache.ProjectState;
import com.talrerel.osmose.core.cache.ProjectSummary;
import com.talrerel.osmose.core.capture.async.CaptureManager;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.BaseCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.UserCapture;
import com.talrerel.osmose.core.model.objects.runtime.environments.captures.WhitePageCapture;
import com.talrerel.osmose.core.util.callback.ListCallback;

import io.reactivex.functions.Consumer;

import java.util.Collection;

public interface ProjectPersister {
  /**
   * Creates a new project from the state that holds only the given user capture.
   */
  void saveUserCapture(ProjectState projectState, UserCapture capture,
      ListCallback<Project> onCreated);

  void saveWhitePageCapture(ProjectState projectState, WhitePageCapture capture,
      ListCallback<Project> onCreated);

  /**
   * Stores a whole project.
   */
  void saveProject(Project duplicate);

  /** Stores the name, photo and tags of an already stored project. */
  void update(Project project);

  /**
   * Stores the given configuration groups for an already stored project. The result goes to
   * onUpdated and the failure goes to onError.
   */
  void updateProject(Project project, Collection<Configuration> multiConfigurations,
      Collection<Configuration> trimmedConfigurations,
      Collection<Configuration> basicConfigurations,
      ListCallback<Project> onUpdated, Consumer<Throwable> onError);

  void saveProjectWithoutConfigurations(Project project, boolean doCreateCurrent);

  /**
   * Updates the given attributes of a stored capture. Failures go to onError.
   */
  void saveBaseCapture(BaseCapture capture,
      CaptureManager.CaptureAttribute[] attributes, Consumer<Throwable> onError);

  void createProject(ProjectState session,
      ProjectSummary projectSummary, ListCallback<Project> onCreated);

  /**
   * Creates a new project from the state with its configurations reset and the summary applied.
   */
  void resetConfigurations(ProjectState session,
      ProjectSummary projectSummary, ListCallback<Project> onCreatedCallback);
}
