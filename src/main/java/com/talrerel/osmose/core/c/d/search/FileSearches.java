package com.talrerel.osmose.core.c.d.search;

import com.talrerel.osmose.core.cache3.PropertyCache;

import java.util.Collection;

/**
 * Loads all requested files into a single PropertyCache.
 */
public interface FileSearches {
  /**
   * @param fileIds the identifiers of the files to retrieve.
   * @return files with the identifiers <code>fileIds</code>.
   */
  PropertyCache byIds(Collection<Long> fileIds);
}
