package com.talrerel.osmose.core.c.d.search;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.enums.SortingOrder;

import java.util.List;

/** Provides blueprints for parts search. */
public interface PartSearches {
  /**
   * Parts by identifier.
   *
   * @param partId requested part identifier.
   */
  PropertyCache byId(long partId);

  /**
   * fileType is a Long, not a FileType, and ids is a single String rather than a list.
   */
  PropertyCache search(
      Optional<Long> fileType,
      long projectId,
      Optional<List<List<Long>>> excludedTypes,
      Optional<String> ids,
      boolean includeEmptyParts,
      PartSearchType type,
      SortingOrder sortingOrder);

  /** Type of the part search. */
  enum PartSearchType {
    CLASSIC,
    FOR_COUNT,
    IDS_ONLY
  }
}
