package com.talrerel.osmose.core.c.d.search;

import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.interfaces.PriceConfigurable;
import java.util.List;

/**
 * One call returns prices for the whole list in a single PropertyCache.
 */
public interface PriceSearches {
  /**
   * @param priceConfigurables request price configuration links for these infos.
   * @return links for all of them in a single PropertyCache.
   */
  PropertyCache selectByConfigurables(List<PriceConfigurable.PriceConfigurableInfo> priceConfigurables);
}
