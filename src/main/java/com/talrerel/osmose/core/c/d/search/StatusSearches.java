/*
 * Reports the stored data version and whether data exists or needs an update.
 */
package com.talrerel.osmose.core.c.d.search;

import com.talrerel.osmose.core.cache3.PropertyCache;

public interface StatusSearches {
  PropertyCache selectVersion();

  boolean needsUpdate();

  boolean hasData();
}
