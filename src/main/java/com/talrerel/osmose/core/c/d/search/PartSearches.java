package com.talrerel.osmose.core.c.d.search;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import java.util.List;

/** Provides blueprints for parts search. */
public interface PartSearches {
  /** Themes of a dressing, filtered by identifier, tag groups, name and default setting. */
  PropertyCache findThemes(
      Optional<Long> id,
      long dressingId,
      Optional<List<List<Long>>> tagIds,
      Optional<String> name,
      boolean shouldFilterOnDefault,
      PartSearchType searchType,
      SortingOrder sorting);

  /** Prices of the themes of a dressing. */
  PropertyCache findThemePrices(long dressingId);

  /** Type of the part search. */
  enum PartSearchType {
    CLASSIC,
    FOR_COUNT,
    IDS_ONLY
  }
}
