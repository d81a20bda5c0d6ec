package com.talrerel.osmose.core.c.d.search;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.util.Pair;

/** Provides search blueprints for categories. */
public interface CategorySearches {
  /**
   * Catalogs, all or one, optionally filtered by a category. Both arguments are Guava Optionals.
   */
  PropertyCache buildSelect(
      Optional<Long> catalogId, Optional<Pair<CategorySearchType, Long>> filtrationProperties);

  /**
   * CATEGORIES is the only constant this enum defines.
   */
  enum CategorySearchType {
    CATEGORIES
  }
}
