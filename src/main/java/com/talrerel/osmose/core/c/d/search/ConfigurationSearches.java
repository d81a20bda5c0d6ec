package com.talrerel.osmose.core.c.d.search;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;

/** Provides search blueprints for {@link Configuration}s. */
public interface ConfigurationSearches {
  /** Accessories linked to a furniture. */
  PropertyCache findByFurniture(long furnitureId);

  /** Accessories for a configuration, filtered by location, compatibility and relationship. */
  PropertyCache queryAccessories(
      Optional<Long> accessoryId,
      Configuration currentConfiguration,
      Optional<PartInstance.PartLocation> forLocation,
      Optional<PartInstance.PartCompatibility> forCompatibility,
      Optional<Long> forRelationship,
      boolean removeHiddenAccessories,
      boolean forSubassemblies,
      SortingOrder sortingOrder);
}
