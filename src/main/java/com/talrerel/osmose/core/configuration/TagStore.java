/*
 * Loads and links local tags through the tag DAO. Reads use searchLocalTags cursors, whose rows
 * readTagRow turns into pairs of taggable id and tag. loadTagsOfType collects every tag of one
 * type for a Single. loadTags either returns the tags of several entities or adds them into each
 * entity's tags(). linkTags, run on the cart store's execute(), makes the stored links match a
 * taggable's in-memory tags, looking up or inserting tags that have no id yet.
 */
package com.talrerel.osmose.core.configuration;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.model.interfaces.Taggable;
import com.talrerel.osmose.core.model.objects.runtime.LocalTag;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Loads and saves {@link LocalTag}
 */
public final class TagStore extends DataLayer {

  public TagStore(DataLayerFactory factory) {
    super(factory);
  }

  public com.talrerel.osmose.core.c.d.store.TagStore tagDao() {
    return factory.dataSource
                  .cartStore()
                  .tagStore();
  }

  /* ------------%<------------------------------------------------------ */
  /*   TAGS
  /* ------------%<------------------------------------------------------ */

  public Single<List<LocalTag>> getAllTags(final Taggable.TaggableType type) {
    // Each subscription runs loadTagsOfType with its own emitter. No scheduler is set, so the
    // query runs on the subscribing thread.
    return Single.create(emitter -> loadTagsOfType(this, type, emitter));
  }

  public static void loadTagsOfType(final TagStore store, final Taggable.TaggableType type,
      final SingleEmitter<List<LocalTag>> emitter) {
    final PropertyCache cursor =
        store.tagDao().searchLocalTags(Optional.absent(), Optional.of(type), Collections.emptyList());
    final List<LocalTag> tags = Lists.newArrayList();
    try {
      // Reading stops once the emitter is disposed, and then nothing is emitted. Otherwise the
      // whole list goes out in one onSuccess, and each row's taggable id is dropped.
      while (!emitter.isDisposed() && cursor.refresh()) {
        tags.add(readTagRow(cursor).second);
      }
      if (!emitter.isDisposed()) {
        emitter.onSuccess(tags);
      }
    } catch (final Exception e) {
      emitter.onError(e);
    } finally {
      cursor.load();
    }
  }

  /**
   * Compares stored tags with in-memory tags. Stored tags missing from taggable.tags() are
   * unlinked; in-memory tags not among the stored ones are linked.
   */
  public void linkTags(final Taggable<LocalTag> taggable) {
    factory.dataSource
           .cartStore()
           .execute(() -> {
             // Existing links are read in GET mode, so they come back as a list.
             final List<LocalTag> existingTags =
                 DataLayerFactory.localTags()
                                 .loadTags(Lists.newArrayList(taggable), FillMode.GET);
             final Collection<Long> toRemove = Lists.newArrayList();
             for (final LocalTag tag : existingTags) {
               if (!taggable.tags().contains(tag)) {
                 toRemove.add(tag.id());
               }
             }

             tagDao().deleteTagLinks(taggable.taggableType(), taggable.taggableId(), toRemove);

             final List<Pair<Taggable, Long>> toLink =
                 Lists.newArrayList();
             for (final LocalTag tag : taggable.tags()) {
               if (!existingTags.contains(tag)) {
                 // An id of -1 or lower means the tag has no known row. It is looked up first,
                 // taking the id from column 1, and inserted only when the id is still negative.
                 // Example: id -1 and a lookup row holding 42 give a link to 42 with no insert.
                 if (tag.id() <= -1) {
                   final PropertyCache cursor =
                       tagDao().searchLocalTags(Optional.of(tag), Optional.absent(), Collections.emptyList());
                   try {
                     if (cursor.refresh()) {
                       tag.setId(cursor.getLong(1));
                     }
                   } finally {
                     cursor.load();
                   }
                   if (tag.id() < 0) {
                     tag.setId(tagDao().insertTag(tag));
                   }
                 }

                 // Tags with an id of 0 or above are linked by that id without a lookup.
                 toLink.add(new Pair<Taggable, Long>(taggable, tag.id()));
               }
             }

             tagDao().insertTagLinks(toLink);
           });
  }

  /**
   * In GET mode, returns every tag row for the entities as a list, which is empty when entities is
   * empty. In FILL mode, adds each row's tag to the matching entity's tags() and returns null. The
   * first entity's type is used for the whole query, so all entities must share one taggable type.
   */
  public List<LocalTag> loadTags(final List<? extends Taggable<LocalTag>> entities, final FillMode fillMode) {
    final boolean fill = fillMode.equals(FillMode.FILL);
    List<LocalTag> tags = null;
    if (entities.isEmpty()) {
      if (!fill) {
        tags = Lists.newArrayList();
      }
    } else {
      if (!fill) {
        tags = Lists.newArrayList();
      }
      final Map<Long, Taggable<LocalTag>> taggableMap =
          Maps.newHashMapWithExpectedSize(entities.size());
      for (final Taggable<LocalTag> entity : entities) {
        // Entities with the same taggableId collapse to the last one, which alone receives that
        // id's tags in FILL mode.
        taggableMap.put(entity.taggableId(), entity);
      }

      final PropertyCache cursor =
          tagDao().searchLocalTags(Optional.absent(),
                         Optional.of(entities.get(0)
                                            .taggableType()), taggableMap.keySet());
      try {
        while (cursor.refresh()) {
          final Pair<Long, LocalTag> row =
              readTagRow(cursor);
          if (fill) {
            taggableMap.get(row.first)
                       .tags()
                       .add(row.second);
          } else {
            tags.add(row.second);
          }
        }
      } finally {
        cursor.load();
      }
    }

    return tags;
  }

  /**
   * Column 0 is the taggable id. Columns 1 to 3 are passed to the LocalTag constructor, with
   * column 1 read as a nullable long.
   */
  private static Pair<Long, LocalTag> readTagRow(PropertyCache cursor) {
    return new Pair<Long, LocalTag>(cursor.getLong(0),
                                    new LocalTag(cursor.getNullableLong(1),
                                                 cursor.getString(2),
                                                 cursor.getString(3)));
  }

  /**
   * loadTags checks only for FILL; any other value behaves as GET.
   */
  public enum FillMode {
    FILL,
    GET;
  }

}
