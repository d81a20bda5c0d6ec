package com.talrerel.osmose.core.c.d.search;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache3.PropertyCache;
import java.util.Collection;

/**
 * The only method here loads projects, optionally scoped to one user.
 */
public interface OptionalIdSearches {
  /** Product sheet fields, restricted to a catalog if it is specified. */
  PropertyCache selectFields(Optional<Long> catalogId, Collection<Long> ids);
}
