package com.talrerel.osmose.core.c.d.search;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.enums.SortingOrder;

/** Provides search blueprints for {@link com.talrerel.osmose.core.model.objects.runtime.Project project}s. */
public interface ProjectSearches {
  /** Assembly themes of an assembly, or one theme when themeId is present. */
  PropertyCache buildThemesQuery(
      Optional<Long> themeId, long assemblyId, boolean defaultOnly, SortingOrder sortingOrder);

  /** Prices of the themes of an assembly. */
  PropertyCache buildPriceQuery(long assemblyId);
}
