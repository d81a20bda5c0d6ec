package com.talrerel.osmose.core.c.d.search;

import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.documents.FileableType;

import java.util.Collection;

/**
 * Same filter shape as FileableSearches.search, with onEntity in the fileableType position.
 */
public interface DocumentSearches {
  /**
   * @param onEntity only return documents regarding this entity.
   * @param filtrationFileableIds fileable identifiers to filter the results by.
   * @param filtrationFileIds file identifiers to filter the results by.
   * @param sortingOrder how to sort the results.
   * @return documents matching the filters.
   */
  PropertyCache search(
      FileableType onEntity,
      Collection<Long> filtrationFileableIds,
      Collection<Long> filtrationFileIds,
      SortingOrder sortingOrder);

  /**
   * Takes identifiers only, with no FileableType, unlike search.
   */
  PropertyCache byIds(Collection<Long> ids);
}
