package com.talrerel.osmose.core.c.d.search;

import com.talrerel.osmose.core.cache3.PropertyCache;

/** Provides search blueprints by <code>long</code> identifier. */
public interface LongSearches {
  /** One structure by identifier. */
  PropertyCache selectStructure(long id);
}
