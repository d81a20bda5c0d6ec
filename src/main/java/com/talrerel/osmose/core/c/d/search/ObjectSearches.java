package com.talrerel.osmose.core.c.d.search;

import com.talrerel.osmose.core.cache3.PropertyCache;

/** Queries by object identifier. */
public interface ObjectSearches {
  /** One price configuration by identifier. */
  PropertyCache selectById(long id);
}
