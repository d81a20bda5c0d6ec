package com.talrerel.osmose.core.c.d.search;

import com.talrerel.osmose.core.cache3.PropertyCache;
import java.util.Collection;

/**
 * This interface loads users by a collection of identifiers only.
 */
public interface UserSearches {
  /** Options of the option items. */
  PropertyCache selectByOptionItemIds(Collection<Long> optionItemIds);
}
