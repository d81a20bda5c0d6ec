package com.talrerel.osmose.core.c.d.search;

import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import java.util.Collection;

/**
 * Every method here answers with a PropertyCache, not model objects.
 */
public interface FileableSearches {
  /** Assembly locations of the given fileables, optionally limited to some assemblies. */
  PropertyCache buildLocationsQuery(
      FileableType fileableType,
      Collection<Long> fileableIds,
      Collection<Long> assemblyIds,
      SortingOrder sortingOrder);

  /** Assembly links of the given assemblies. */
  PropertyCache buildLinkQuery(Collection<Long> assemblyIds);

  /** Male assembly locations of the given fileables. */
  PropertyCache buildMaleLocationsQuery(FileableType fileableType, Collection<Long> fileableIds);
}
