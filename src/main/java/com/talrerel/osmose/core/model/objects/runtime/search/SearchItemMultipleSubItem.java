/*
 * One selectable row under a multi-choice search item, labelled with its tag's categorized name;
 * it holds no selection state and asks its parent whether its tag is chosen.
 */
package com.talrerel.osmose.core.model.objects.runtime.search;

import com.talrerel.osmose.core.model.objects.server.ServerTag;

public class SearchItemMultipleSubItem extends SearchItem {

  private final SearchItemMultiple parent;
  private final ServerTag tag;
  /**
   * True for the row the parent creates for its default tag, false for rows built with the
   * three-argument constructor.
   */
  private final boolean isDefault;

  public SearchItemMultipleSubItem(
    final SearchItemMultiple parent,
    final ServerTag tag,
    final int position
  ) {
    this(parent, tag, position, false);
  }

  public SearchItemMultipleSubItem(
    final SearchItemMultiple parent,
    final ServerTag tag,
    final int position,
    final boolean isDefault
  ) {
    super(SearchItemType.MULTIPLE_SUBITEM, position, tag.nameWhenCategorized());

    this.parent = parent;
    this.tag = tag;
    this.isDefault = isDefault;
  }

  @Override
  public void reset() {}

  public boolean isDefault() {
    return this.isDefault;
  }

  public boolean isSelected() {
    return this.parent.isSelected(this);
  }

  public ServerTag tag() {
    return this.tag;
  }

  public SearchItemMultiple parent() {
    return this.parent;
  }
}
