/*
 * Base type for the rows of a search list, each known by its kind and position. Equality and
 * hashing use both, while ordering uses position alone, so items sort by where they sit in the
 * list.
 */
package com.talrerel.osmose.core.model.objects.runtime.search;

import java.io.Serializable;

public abstract class SearchItem implements Serializable, Comparable<SearchItem> {

  private final SearchItemType type;
  private final String label;
  public final int position;

  public SearchItem(final SearchItemType type, final int position, final String label) {
    this.type = type;
    this.label = label;
    this.position = position;
  }

  public SearchItemType type() {
    return this.type;
  }

  public String label() {
    return this.label;
  }

  public enum SearchItemType {

    BASIC, MULTIPLE, MULTIPLE_SUBITEM, SEPARATOR, STRING
  }

  public abstract void reset();

  @Override
  public boolean equals(final Object o) {
    boolean result = false;
    if (o != null && o instanceof SearchItem) {
      final SearchItem item = (SearchItem) o;
      if (this.type().equals(item.type())) {
        if (this.position == item.position) {
          result = true;
        }
      }
    }
    return result;
  }

  @Override
  public int hashCode() {
    return (this.type.hashCode() * 31) + this.position;
  }

  @Override
  public int compareTo(final SearchItem item) {
    return Integer.valueOf(this.position).compareTo(item.position);
  }
}
