package com.talrerel.osmose.core.c.d.search;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;

import java.util.List;

/** Provides search blueprints for {@link PartInstance}s. */
public interface PartInstanceSearches {
  /**
   * Mirrors PartSearches.search, but takes a PartInstance and an optional configuration instead of
   * a project identifier.
   */
  PropertyCache search(
      Optional<Long> configurationId,
      PartInstance partInstance,
      Optional<List<List<Long>>> excludedTypes,
      Optional<String> ids,
      PartInstanceSearchType type,
      SortingOrder sortingOrder);

  /** Type of the part instance search. */
  enum PartInstanceSearchType {
    CLASSIC,
    FOR_COUNT,
    IDS_ONLY
  }
}
