package com.talrerel.osmose.core.c.d.search;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;

/** Provides search blueprints for {@link Configuration}s. */
public interface ConfigurationSearches {
  /**
   * Configurations by identifier.
   *
   * @param configurationId requested configuration identifier.
   */
  PropertyCache byId(long configurationId);

  /**
   * Search configurations with given criteria.
   *
   * @param projectId configuration belonging to a project.
   * @param configuration reference configuration.
   * @param partLocation configurations containing something in given part location.
   * @param compatibility configurations compatible or incompatible with something.
   * @param furnitureId configuration containing instance of given part.
   * @param rightOnly fetch right configurations only.
   * @param toPreview fetch configurations to be previewed.
   * @param order indicates sorting behaviour.
   */
  PropertyCache search(
      Optional<Long> projectId,
      Configuration configuration,
      Optional<PartInstance.PartLocation> partLocation,
      Optional<PartInstance.PartCompatibility> compatibility,
      Optional<Long> furnitureId,
      boolean rightOnly,
      boolean toPreview,
      SortingOrder order);
}
