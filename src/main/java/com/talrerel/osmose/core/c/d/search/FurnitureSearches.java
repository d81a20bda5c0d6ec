/*
 * Builds furniture read queries, each returned as a PropertyCache. searchFurnitures combines
 * optional filters with a load mode and sorting. The other queries are fixed blueprints that take
 * no input, or a single flag for the theme join.
 */
package com.talrerel.osmose.core.c.d.search;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureSearch;
import java.util.List;

/** Implemented by FurnitureTable. */
public interface FurnitureSearches {
  /**
   * loadMode is a plain int while every filter is Optional, and categoriesIds accepts any Iterable.
   */
  PropertyCache searchFurnitures(
      Optional<List<Long>> ids,
      Optional<List<String>> references,
      Optional<Iterable<Long>> categoriesIds,
      Optional<Long> collectionsId,
      Optional<FurnitureSearch> search,
      Optional<ParametricInformation> parametricInformation,
      int loadMode,
      SortingOrder sortingOrder);

  PropertyCache getIndexes();

  PropertyCache getNameReferenceQuery();

  PropertyCache getThemeQuery();

  /**
   * The boolean is the only argument among the fixed queries, so callers choose between two
   * variants of the theme join.
   */
  PropertyCache getThemeJoinQuery(boolean ecoLix);
}
