package com.talrerel.osmose.core.c.d.search;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;

import java.util.List;
import java.util.Set;

public interface ProjectSearchFilters {
  void delete(long projectId);

  /**
   * clear takes a user identifier, whereas delete takes a project identifier.
   */
  void clear(long userId);

  PropertyCache byNames(List<String> projectNames, boolean withId);

  /**
   * Unlike the overload above, this one takes no withId flag.
   */
  PropertyCache byNames(List<String> names);

  /** Searches with the given optional identifiers, file type and fileable type filters. */
  PropertyCache search(
      Optional<List<Long>> userId,
      Set<FileType> fileTypeFilters,
      Set<Long> fileIdsAndFileableIds,
      Optional<FileableType> fileableTypeFilter,
      Optional<Boolean> favoritesOnly);
}
