package com.talrerel.osmose.core.c.d.store;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.interfaces.Taggable;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.util.Pair;

import java.util.Collection;

public interface TagStore {
  long idOf(LocalTag tag);

  /**
   * key and type are Optional, whereas entitiesId is a plain Collection.
   */
  PropertyCache search(
      Optional<LocalTag> key, Optional<Taggable.TaggableType> type, Collection<Long> entitiesId);

  /**
   * One save form takes a type with many tag ids, the other many taggable and id pairs.
   */
  void save(Taggable.TaggableType type, long taggableId, Collection<Long> tagIds);

  void save(Collection<Pair<Taggable, Long>> taggables);
}
