/*
 * A multi-choice search criterion that maps each tag to a selected flag and keeps one sub-item row
 * per tag. A default tag with a negative id stands for "nothing chosen". After setSelected and
 * loadSelection it is selected exactly when no real (non-negative id) tag is. Selections made
 * through setSelected are mirrored into a SearchValueByIds under this item's position.
 */
package com.talrerel.osmose.core.model.objects.runtime.search;

import com.google.common.collect.Sets;
import com.talrerel.osmose.core.model.objects.runtime.SearchValueByIds;
import com.talrerel.osmose.core.model.objects.server.Catalog;
import com.talrerel.osmose.core.model.objects.server.ServerTag;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class SearchItemMultiple extends SearchItem {

  private boolean isExpanded;
  /**
   * Sorted by tag, with the default tag stored among the real ones.
   */
  private final SortedMap<ServerTag, Boolean> choices = new TreeMap<>();
  /**
   * Ordered by position through compareTo: the default row at position + 1, then the added
   * choices.
   */
  private final TreeSet<SearchItemMultipleSubItem> subItems = Sets.newTreeSet();
  private final ServerTag defaultTag;

  public SearchItemMultiple(
    final Catalog catalog,
    final String name,
    final String label,
    final int position
  ) {
    super(SearchItemType.MULTIPLE, position, label);
    // Long.MIN_VALUE as id makes the default tag negative, which is how the other methods tell it
    // from real tags.
    this.defaultTag = new ServerTag(Long.MIN_VALUE, name, catalog, Integer.MIN_VALUE);
    // Default choice
    this.choices.put(this.defaultTag, true);
    this.subItems.add(
        new SearchItemMultipleSubItem(this, this.defaultTag, position + 1, true)
      );
  }

  @Override
  public void reset() {
    for (final Map.Entry<ServerTag, Boolean> entry : this.choices.entrySet()) {
      // Negative-id tags, the default included, become selected and every other tag unselected.
      entry.setValue(entry.getKey().id() < 0);
    }
  }

  public boolean isExpanded() {
    return this.isExpanded;
  }

  public void setExpanded(final boolean isExpanded) {
    this.isExpanded = isExpanded;
  }

  public void addChoices(final List<ServerTag> list) {
    // Positions continue after the existing rows; at position 10 with only the default row (11),
    // new tags get 12, 13 and so on.
    int nextPosition = this.position + this.subItems.size() + 1;
    for (final ServerTag tag : list) {
      // A tag already present is reset to unselected and still gets another row at a new position.
      this.choices.put(tag, false);
      this.subItems.add(new SearchItemMultipleSubItem(this, tag, nextPosition));
      nextPosition += 1;
    }
  }

  public Map<ServerTag, Boolean> choices() {
    return this.choices;
  }

  public Set<SearchItemMultipleSubItem> subItems() {
    return this.subItems;
  }

  /**
   * Counts only real tags; the default is never counted.
   */
  public int selectedItemsCount() {
    int count = 0;

    for (final Map.Entry<ServerTag, Boolean> entry : this.choices.entrySet()) {
      if (entry.getKey().id() >= 0 && entry.getValue()) {
        count += 1;
      }
    }

    return count;
  }

  public void setSelected(final ServerTag tag, final boolean selected, final SearchValueByIds ids) {
    // Choosing the default clears every real selection and removes its id; unselecting the default
    // changes nothing here, since its flag is recomputed below.
    if (tag.id() < 0) {
      if (selected) {
        for (final Map.Entry<ServerTag, Boolean> entry : this.choices.entrySet()) {
          if (entry.getKey().id() >= 0 && entry.getValue()) {
            entry.setValue(false);
            ids.removeTag(this.position, entry.getKey().id());
          }
        }
      }
    } else {
      if (selected) {
        ids.addTag(this.position, tag.id());
      } else {
        ids.removeTag(this.position, tag.id());
      }
    }

    // Ids are updated even for a tag not in the map, but only known tags get a flag.
    if (this.choices.containsKey(tag)) {
      this.choices.put(tag, selected);
    }

    // Recomputed last so the default matches the final state, e.g. unselecting the only selected
    // tag turns the default back on.
    this.choices.put(this.defaultTag, this.selectedItemsCount() <= 0);
  }

  public void loadSelection(final List<Long> list) {
    for (final Map.Entry<ServerTag, Boolean> entry : this.choices.entrySet()) {
      if (entry.getKey().id() >= 0) {
        // A real tag becomes selected exactly when its id is in the list; the ids object is not
        // touched.
        entry.setValue(list.contains(entry.getKey().id()));
      }
    }
    this.choices.put(this.defaultTag, this.selectedItemsCount() <= 0);
  }

  public boolean isSelected(final SearchItemMultipleSubItem item) {
    // Reads the flag stored for the row's tag in the map.
    return this.choices.get(item.tag());
  }
}
