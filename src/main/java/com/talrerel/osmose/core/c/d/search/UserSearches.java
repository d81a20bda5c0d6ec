package com.talrerel.osmose.core.c.d.search;

import com.talrerel.osmose.core.cache3.PropertyCache;

import java.util.Collection;

/**
 * This interface loads users by a collection of identifiers only.
 */
public interface UserSearches {
  /**
   * Users by identifiers.
   *
   * @param ids requested user identifiers.
   */
  PropertyCache byIds(Collection<Long> ids);
}
