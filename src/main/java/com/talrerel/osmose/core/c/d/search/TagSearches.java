package com.talrerel.osmose.core.c.d.search;

import com.talrerel.osmose.core.cache3.PropertyCache;
import java.util.Collection;

/**
 * Loads by identifiers only; TagStore offers search by key and type.
 */
public interface TagSearches {
  /** Variant links of the furnitures. */
  PropertyCache buildSelectQuery(Collection<Long> furnitureIds);
}
