/*
 * Loads collection summaries for a batch of identifiers into one PropertyCache.
 */
package com.talrerel.osmose.core.c.d.search;

import com.talrerel.osmose.core.cache3.PropertyCache;
import java.util.Collection;

public interface FileSearches {
  /** Collection summaries by identifiers. */
  PropertyCache findSummariesByIds(Collection<Long> ids);
}
