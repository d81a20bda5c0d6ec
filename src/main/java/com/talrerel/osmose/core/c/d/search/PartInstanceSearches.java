package com.talrerel.osmose.core.c.d.search;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import java.util.List;

/** Provides search blueprints for {@link PartInstance}s. */
public interface PartInstanceSearches {
  /** Shades, one or those fitting a part instance, filtered by tags and name. */
  PropertyCache selectShades(
      Optional<Long> shadeId,
      PartInstance partInstance,
      Optional<List<List<Long>>> tagIds,
      Optional<String> searchName,
      PartInstanceSearchType requestType,
      SortingOrder sortingOrder);

  /** Type of the part instance search. */
  enum PartInstanceSearchType {
    CLASSIC,
    FOR_COUNT,
    IDS_ONLY
  }
}
