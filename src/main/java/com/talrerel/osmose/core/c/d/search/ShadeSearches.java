/*
 * Loads shade links for a batch of theme identifiers, in either the CLASSIC or the SHADE_IDS_ONLY
 * form of the query.
 */
package com.talrerel.osmose.core.c.d.search;

import com.talrerel.osmose.core.cache3.PropertyCache;
import java.util.Collection;

/** Provides search blueprints for shades. */
public interface ShadeSearches {
  PropertyCache findThemeLinks(Collection<Long> themeIds, ShadeSearchType searchType);

  enum ShadeSearchType {
    CLASSIC,
    SHADE_IDS_ONLY
  }
}
