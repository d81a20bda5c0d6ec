package com.talrerel.osmose.core.c.d.search;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import java.util.Set;

/**
 * Both the configuration identifier and the excluded set are Optional.
 */
public interface SetSearches {
  /** Server captures, one or all, optionally limited to categories. */
  PropertyCache selectCaptures(
      Optional<Long> captureId, Optional<Set<Long>> categoryIds, SortingOrder sortingOrder);
}
