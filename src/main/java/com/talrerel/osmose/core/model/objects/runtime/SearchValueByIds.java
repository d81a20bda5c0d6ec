/*
 * Holds a user's search state as tag ids selected per group key plus optional free text. A group
 * stays in the map only while it holds at least one id, because addTag creates it on its first id
 * and removeTag drops it once emptied. That is what lets isActive treat a non-empty map as "some
 * tag selected".
 */
package com.talrerel.osmose.core.model.objects.runtime;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**Contains all search fields filled by the user.*/
public class SearchValueByIds implements Serializable {

  /**Tag ids to filter the items.*/
  private final Map<Integer, Set<Long>> selectedSearchTagIds = Maps.newHashMap();

  /**Text to filter the items.*/
  private Optional<String> currentSearchString = Optional.absent();

  public List<Long> selectedTagIdsForGroup(int groupKey) {
    // Returns a new list, so callers cannot change the stored set; an unknown group gives an empty
    // list.
    List<Long> selectedTagIds = Lists.newArrayList();
    Set<Long> ids = selectedSearchTagIds.get(groupKey);
    if (ids != null) {
      selectedTagIds.addAll(ids);
    }
    return selectedTagIds;
  }

  public List<List<Long>> selectedTagIds() {
    List<List<Long>> selectedTagIds = Lists.newArrayList();
    // One list per group in HashMap iteration order; the group keys themselves are not returned.
    for (Entry<Integer, Set<Long>> entry : selectedSearchTagIds.entrySet()) {
      selectedTagIds.add(Lists.newArrayList(entry.getValue()));
    }
    return selectedTagIds;
  }

  public Optional<String> currentSearchString() {
    return currentSearchString;
  }

  public void addTag(int groupKey, long tagId) {

    Set<Long> tagIds = selectedSearchTagIds.get(groupKey);
    if (tagIds == null) {
      tagIds = Sets.newHashSet();
      selectedSearchTagIds.put(groupKey, tagIds);
    }

    // The set ignores a tag id that is already selected.
    tagIds.add(tagId);
  }

  public void removeTag(int groupKey, long tagId) {

    Set<Long> tagIds = selectedSearchTagIds.get(groupKey);
    if (tagIds != null) {
      tagIds.remove(tagId);
      // Removing the last id drops the group, so isActive stops counting it.
      if (tagIds.isEmpty()) {
        selectedSearchTagIds.remove(groupKey);
      }
    }
  }

  public void setSearchString(Optional<String> searchString) {
    currentSearchString = searchString;
  }

  public void reset() {
    selectedSearchTagIds.clear();
    currentSearchString = Optional.absent();
  }

  public boolean isActive() {
    // An empty string counts as no text, while whitespace-only text still makes the search active.
    return !selectedSearchTagIds.isEmpty() || (currentSearchString.isPresent() && !currentSearchString.get().isEmpty());
  }
}
