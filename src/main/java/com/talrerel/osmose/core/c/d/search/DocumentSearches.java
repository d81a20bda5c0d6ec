package com.talrerel.osmose.core.c.d.search;

import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.enums.SortingOrder;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import java.util.Collection;

/**
 * Same filter shape as FileableSearches.search, with onEntity in the fileableType position.
 */
public interface DocumentSearches {
  /** Zones of the fileables, optionally limited to dressings. */
  PropertyCache selectZonesFor(
      FileableType fileableType,
      Collection<Long> fileableIds,
      Collection<Long> dressingIds,
      SortingOrder order);

  /** Zone identifiers of the dressings. */
  PropertyCache selectZoneIdsByDressings(Collection<Long> dressingIds);
}
