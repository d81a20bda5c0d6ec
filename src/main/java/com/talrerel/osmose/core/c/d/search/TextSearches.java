package com.talrerel.osmose.core.c.d.search;

import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.loaders.OptionableLinker;

import java.util.Collection;

public interface TextSearches {
  /**
   * ids and languages are String collections, not Long identifiers.
   */
  PropertyCache search(
      OptionableLinker.OptionableType textable, Collection<String> ids, Collection<String> languages);
}
