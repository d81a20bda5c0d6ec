/*
 * Stores an optional free-text value for a labelled search entry, and reset clears it back to
 * absent.
 */
package com.talrerel.osmose.core.model.objects.runtime.search;

import com.google.common.base.Optional;

/**
 * Free-text search entry.
 */
public class SearchItemString extends SearchItem {

  /**
   * Absent until setValue is called; setValue stores the Optional it receives as is.
   */
  private Optional<String> value = Optional.absent();

  public SearchItemString(final String label, final int position) {
    super(SearchItemType.STRING, position, label);
  }

  @Override
  public void reset() {
    this.value = Optional.absent();
  }

  public Optional<String> value() {
    return this.value;
  }

  public void setValue(final Optional<String> value) {
    this.value = value;
  }
}
