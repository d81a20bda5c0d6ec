/*
 * Collects the distinct ids found in the first column of a theme-link search limited to shade ids,
 * for a given set of project ids.
 */
package com.talrerel.osmose.core.loaders;

import com.google.common.collect.Sets;
import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.c.d.search.ShadeSearches;

import java.util.Set;

/** Fetches shade ids. */
public final class ShadeIdLoader extends DataLayer {
  public ShadeIdLoader(final DataLayerFactory factory) {
    super(factory);
  }

  public final Set<Long> loadShadeIds(final Set<Long> projectIds) {
    Set<Long> shadeIds = Sets.newHashSet();
    final PropertyCache shadesCursor =
        factory.dataSource.database().shadeSearches().findThemeLinks(projectIds, ShadeSearches.ShadeSearchType.SHADE_IDS_ONLY);
    try {
      // Rows are read until refresh() returns false; duplicate ids collapse in the set, and load()
      // runs in finally even if reading throws.
      while (shadesCursor.refresh()) {
        shadeIds.add(shadesCursor.getLong(0));
      }
    } finally {
      shadesCursor.load();
    }
    return shadeIds;
  }
}
