package com.talrerel.osmose.core.c.d.search;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.objects.runtime.ParametricInformation;
import com.talrerel.osmose.core.model.objects.runtime.search.generic.furnitures.FurnitureSearch;

import java.util.List;

public interface FurnitureSearches {
  PropertyCache all();

  /**
   * limit is a plain int while every filter is Optional, and categoryIds accepts any Iterable.
   */
  PropertyCache search(
      Optional<List<Long>> furnitureIds,
      Optional<List<String>> references,
      Optional<Iterable<Long>> categoryIds,
      Optional<Long> fileId,
      Optional<FurnitureSearch> furnitureSearch,
      Optional<ParametricInformation> parametricInformation,
      int limit,
      SortingOrder sortingOrder);

  PropertyCache byVisibility(boolean withHidden);

  PropertyCache summaries();

  PropertyCache ids();
}
