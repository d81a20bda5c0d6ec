/*
 * Projects are listed, searched and written here. Their configuration links are read for a set of
 * projects and changed per project with lists of configurator server identifiers.
 */
package com.talrerel.osmose.core.c.d.store;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.objects.runtime.Project;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.projects.ProjectSearch;

import java.util.List;
import java.util.Set;

/**
 * Stores projects and their links to configurations.
 */
public interface ProjectStore {
  PropertyCache projectIds(boolean visibleOnly);

  PropertyCache configLinks(Set<Long> projectIds);

  /**
   * visibleOnly is shared with projectIds. projectId narrows the result to one project and
   * projectSearch adds search criteria, each only when present.
   */
  PropertyCache searchProjects(
      boolean visibleOnly, Optional<Long> projectId, Optional<ProjectSearch> projectSearch);

  long deleteProject(long id);

  long insertProject(Project item, boolean isSynced);

  void updateProject(Project item);

  void addConfigs(long projectId, List<Long> configuratorServerIds);

  void removeConfigs(long projectId, List<Long> configuratorServerIds);
}
