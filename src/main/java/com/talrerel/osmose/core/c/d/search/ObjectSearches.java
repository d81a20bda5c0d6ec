package com.talrerel.osmose.core.c.d.search;

import com.talrerel.osmose.core.cache3.PropertyCache;

/** Queries by object identifier. */
public interface ObjectSearches {
  /**
   * Same single long identifier shape as IdSearch and LongSearches.
   */
  PropertyCache byId(long id);
}
