package com.talrerel.osmose.core.model.objects.runtime.search;

/**
 * A separator line between search entries.
 */
public class SearchItemSeparator extends SearchItem {

  public SearchItemSeparator(final int position) {
    super(SearchItemType.SEPARATOR, position, null);
  }

  @Override
  public void reset() {}
}
