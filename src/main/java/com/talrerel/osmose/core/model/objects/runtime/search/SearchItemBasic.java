package com.talrerel.osmose.core.model.objects.runtime.search;

import com.talrerel.osmose.core.model.objects.server.ServerTag;

import java.util.List;

/**
 * Single-tag search entry, selected or not.
 */
public class SearchItemBasic extends SearchItem {

  private final ServerTag tag;
  private boolean selected;

  public SearchItemBasic(final ServerTag tag, final int position) {
    super(SearchItemType.BASIC, position, tag.name());
    this.tag = tag;
  }

  @Override
  public void reset() {
    this.selected = false;
  }

  public ServerTag tag() {
    return this.tag;
  }

  public boolean isSelected() {
    return this.selected;
  }

  /**
   * The tag becomes selected exactly when its id is in the list.
   */
  public void loadSelection(final List<Long> list) {
    this.selected = list.contains(this.tag.id());
  }
}
