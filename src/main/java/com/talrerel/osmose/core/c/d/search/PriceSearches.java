package com.talrerel.osmose.core.c.d.search;

import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.interfaces.PriceConfigurable;

import java.util.List;

/**
 * One call returns prices for the whole list in a single PropertyCache.
 */
public interface PriceSearches {
  /**
   * @param toCompute request prices for these {@link PriceConfigurable.PriceConfigurableInfo}s.
   * @return prices for the <code>toCompute</code> {@link PriceConfigurable.PriceConfigurableInfo}s.
   */
  PropertyCache forConfigurables(List<PriceConfigurable.PriceConfigurableInfo> toCompute);
}
