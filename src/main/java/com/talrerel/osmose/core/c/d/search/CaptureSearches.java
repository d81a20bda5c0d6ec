package com.talrerel.osmose.core.c.d.search;

import com.talrerel.osmose.core.cache3.PropertyCache;
import java.util.Collection;

/**
 * Loads by identifiers only; CaptureStore also loads by type and project.
 */
public interface CaptureSearches {
  /** Ecolix options of the furnitures. */
  PropertyCache buildSelectQuery(Collection<Long> furnitureIds);
}
