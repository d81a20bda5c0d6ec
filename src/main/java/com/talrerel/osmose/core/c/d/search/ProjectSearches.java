package com.talrerel.osmose.core.c.d.search;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.enums.SortingOrder;

/** Provides search blueprints for {@link com.talrerel.osmose.core.model.objects.runtime.Project project}s. */
public interface ProjectSearches {
  /**
   * Projects by identifier.
   *
   * @param projectId requested project identifier.
   */
  PropertyCache byId(long projectId);

  /**
   * Projects by search criteria.
   *
   * @param categoryId category the project belongs to.
   * @param userId project must be linked to user associated with this identifier.
   * @param favorites favorites projects only.
   * @param order result ordering.
   */
  PropertyCache search(
      Optional<Long> categoryId, long userId, boolean favorites, SortingOrder order);
}
