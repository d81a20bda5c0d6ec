/*
 * Local tags are inserted one at a time. Links between taggables and tags are added in batches and
 * removed for one taggable at a time.
 */
package com.talrerel.osmose.core.c.d.store;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.interfaces.Taggable;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.util.Pair;

import java.util.Collection;

/**
 * Stores local tags and their links to taggables.
 */
public interface TagStore {
  long insertTag(LocalTag tag);

  void insertTagLinks(Collection<Pair<Taggable, Long>> links);

  void deleteTagLinks(Taggable.TaggableType taggableType, long taggableId, Collection<Long> tagIds);

  /**
   * Both Optional filters apply only when present, and taggableIds limits the search to those
   * taggables.
   */
  PropertyCache searchLocalTags(
      Optional<LocalTag> tagFilter,
      Optional<Taggable.TaggableType> taggableTypeFilter,
      Collection<Long> taggableIds);
}
