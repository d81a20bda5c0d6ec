package com.talrerel.osmose.core.c.d.search;

import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.documents.FileableType;

import java.util.Collection;

/**
 * Every method here answers with a PropertyCache, not model objects.
 */
public interface FileableSearches {
  /**
   * Loads fileables by fileable type and identifiers.
   *
   * @param fileableType type of the requested fileables.
   * @param ids requested fileable identifiers.
   */
  PropertyCache byFileableIds(FileableType fileableType, Collection<Long> ids);

  /**
   * @param fileableType type of the requested fileables.
   * @param filtrationFileableIds fileable identifiers to filter the results by.
   * @param fileIds file identifiers to filter the results by.
   * @param sortingOrder how to sort the results.
   * @return fileables matching the filters.
   */
  PropertyCache search(
      FileableType fileableType,
      Collection<Long> filtrationFileableIds,
      Collection<Long> fileIds,
      SortingOrder sortingOrder);

  /**
   * Takes identifiers only; unlike byFileableIds, no FileableType is passed.
   */
  PropertyCache byIds(Collection<Long> ids);
}
