package com.talrerel.osmose.core.c.d.search;

import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.loaders.OptionableLinker;
import java.util.Collection;

/** Implemented by OptionItemsTable. */
public interface TextSearches {
  /** Option items by references and categories; both are String collections. */
  PropertyCache selectItems(
      OptionableLinker.OptionableType linkType,
      Collection<String> itemReferences,
      Collection<String> itemCategories);
}
