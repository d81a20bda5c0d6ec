/*
 * Loads the links between price-configurable objects and price configuration ids in one query.
 * loadLinks gathers each configurable's info and builds a LinkMap with an empty list per info id.
 * It then appends each row's second column to the list kept under the row's first column.
 */
package com.talrerel.osmose.core.loaders;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.interfaces.PriceConfigurable;
import com.talrerel.osmose.core.util.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class PriceConfigurableLoader extends DataLayer {
  public PriceConfigurableLoader(final DataLayerFactory factory) {
    super(factory);
  }

  public static final class LinkMap {
    /**
     * Every configurable id passed in gets an entry, possibly empty, so callers can look up any of
     * them; duplicate ids end up with a single list.
     */
    final Map<Long, List<Long>> links = Maps.newHashMap();

    private LinkMap(final List<PriceConfigurable.PriceConfigurableInfo> infos) {
      for (final PriceConfigurable.PriceConfigurableInfo info : infos) {
        this.links.put(info.id(), Lists.newArrayList());
      }
    }
  }

  public final PriceConfigurableLoader.LinkMap loadLinks(final Collection<? extends PriceConfigurable> configurables) {
    final List<PriceConfigurable.PriceConfigurableInfo> infos = Lists.newArrayListWithCapacity(configurables.size());
    for (final PriceConfigurable configurable : configurables) {
      infos.add(configurable.priceConfigurableInfo());
    }

    final PriceConfigurableLoader.LinkMap links = new PriceConfigurableLoader.LinkMap(infos);

    final PropertyCache cache =
        this.factory.dataSource.database().priceSearches().selectByConfigurables(infos);

    try {
      while (cache.refresh()) {
        final Pair<Long, Long> link = new Pair<>(cache.getLong(0), cache.getLong(1));
        // Column 0 must be one of the ids given to the LinkMap, since only those have lists;
        // column 1 is appended to that id's list.
        links.links.get(link.first).add(link.second);
      }
    } finally {
      cache.load();
    }

    return links;
  }
}
