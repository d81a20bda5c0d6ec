package com.talrerel.osmose.core.c.d.search;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache3.PropertyCache;

import java.util.Collection;

/**
 * The only method here loads projects, optionally scoped to one user.
 */
public interface OptionalIdSearches {
  /**
   * Loads projects whose identifiers are <code>projectIds</code>, restricted to <code>userId</code>
   * if it is specified.
   *
   * @param userId identifier of a user, if present.
   * @param projectIds identifiers of the projects to load.
   */
  PropertyCache search(Optional<Long> userId, Collection<Long> projectIds);
}
