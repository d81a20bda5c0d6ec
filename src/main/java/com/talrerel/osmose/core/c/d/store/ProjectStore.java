package com.talrerel.osmose.core.c.d.store;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.projects.ProjectSearch;

import java.util.List;
import java.util.Set;

public interface ProjectStore {
  long copy(long projectId);

  /**
   * Saves a Project in data storage.
   *
   * @param projectToSave the Project whose properties are to be saved
   * @return the inserted project's identifier
   */
  long save(Project projectToSave, boolean forceUpdate);

  PropertyCache byIds(Set<Long> ids);

  PropertyCache all(boolean withHidden);

  PropertyCache search(
      boolean favoritesOnly, Optional<Long> userId, Optional<ProjectSearch> filtrationCriteria);

  /**
   * link and unlink take the same project identifier and user identifier list.
   */
  void link(long projectId, List<Long> userIds);

  /**
   * Unlike save(Project, boolean), this overload returns no identifier.
   */
  void save(Project project);

  void unlink(long projectId, List<Long> userIds);
}
