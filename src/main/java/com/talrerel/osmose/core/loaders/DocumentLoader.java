/*
 * Reads document rows from the local database through projectSearchFilters queries and turns them
 * into Document objects, file download descriptors or attachments on model items. Each query
 * returns a PropertyCache that is walked with refresh() until it yields false, and load() is
 * called on it in a finally block whatever happens while reading. documentFromCursor is the row
 * mapper shared by every method here that builds Document objects. attachDocuments groups items by
 * fileable id and issues one loadDocuments query for the whole group. It then hands each returned
 * document to the photo or typed-data setters matching the interfaces the items implement.
 */
package com.talrerel.osmose.core.loaders;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talrerel.osmose.core.cache3.DataLayer;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.cache3.PropertyCache;
import com.talrerel.osmose.core.exception2.InvalidModelException;
import com.talrerel.osmose.core.loading.PhotoRequirement;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.files.FileInfo;
import com.talrerel.osmose.core.model.application.Model;
import com.talrerel.osmose.core.model.enums.application.Strings;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.interfaces.Modelable;
import com.talrerel.osmose.core.model.interfaces.TypedDataable;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableMultiple;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableSingle;
import com.talrerel.osmose.core.model.interfaces.photos.PhotoableWithKeys;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.model.objects.server.Photo;
import com.talrerel.osmose.core.model.objects.server.TypedData;
import com.talrerel.osmose.core.util.Pair;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Loads Document instances from the local database. */
public final class DocumentLoader extends DataLayer {

  /**
   * Base file types for the REQUIRED mode; they also seed the photo variant below, so this field
   * must stay declared above it.
   */
  private static final List<FileType> REQUIRED_TYPES =
      Lists.newArrayList(
          FileType.CATALOG_BACKGROUND,
          FileType.MARKSET_XML,
          FileType.MARKERSET_DAT,
          FileType.TTF);
  /**
   * Copied from REQUIRED_TYPES at class initialization and then extended with PHOTO in the static
   * block, so it holds five types and the base list stays at four.
   */
  private static final List<FileType> REQUIRED_WITH_PHOTOS_TYPES =
      Lists.newArrayList(REQUIRED_TYPES);

  static {
    REQUIRED_WITH_PHOTOS_TYPES.add(FileType.PHOTO);
  }

  /**
   * Holds at most 1000 entries keyed by id; load() empties it after the parent's caches are
   * cleared.
   */
  public final Cache<Long, Boolean> existsCache =
      CacheBuilder.newBuilder().maximumSize(1000).build();

  /** Constructor. */
  public DocumentLoader(final DataLayerFactory factory) {
    super(factory);
  }

  /** Clear memory caches. */
  @Override
  public void load() {
    super.load();
    existsCache.invalidateAll();
  }

  /**
   * Builds a new mutable set on each call: ALL gives an empty set, REQUIRED gives the four base
   * types and REQUIRED_WITH_PHOTOS gives those plus PHOTO. Any other constant throws
   * IllegalArgumentException. Returning fresh sets keeps callers from altering the static lists.
   */
  private static Set<FileType> typesFor(final PhotoRequirement requirement) {
    final Set<FileType> types;
    switch (requirement) {
      case ALL:
        types = Sets.newHashSet();
        break;
      case REQUIRED:
        types = Sets.newHashSet(REQUIRED_TYPES);
        break;
      case REQUIRED_WITH_PHOTOS:
        types = Sets.newHashSet(REQUIRED_WITH_PHOTOS_TYPES);
        break;
      default:
        throw new IllegalArgumentException("Unsuported download mode : " + requirement);
    }
    return types;
  }

  /**
   * Converts the same selection to server strings, so REQUIRED yields four names and ALL yields an
   * empty list.
   */
  private static List<String> typeNamesFor(final PhotoRequirement requirement) {
    final List<String> names = Lists.newArrayList();
    for (final FileType type : typesFor(requirement)) {
      names.add(type.serverValue());
    }
    return names;
  }

  /** @return true if any documents match the given photoType, false otherwise. */
  public boolean hasDocuments(final PhotoRequirement photoType, final boolean includeRemoved) {
    final PropertyCache cache =
        factory.dataSource.database().projectSearchFilters().getDownloadableIds(typeNamesFor(photoType), includeRemoved);
    try {
      // False when the query returns no row; otherwise the first column must be positive, so a
      // count of 0 also gives false. load() still runs in finally after the result is computed.
      return cache.refresh() && cache.getLong(0) > 0;
    } finally {
      cache.load();
    }
  }

  /** @return a long for the number of matched documents. */
  public Pair<Long, Flowable<FileInfo>> observeDocuments(final PhotoRequirement photoType) {
    final PropertyCache cache =
        factory.dataSource.database().projectSearchFilters().getPendingSizes(typeNamesFor(photoType));
    final long count;
    try {
      // The count is read eagerly on the caller's thread, before any subscription; an empty result
      // gives 0.
      count = cache.refresh() ? cache.getLong(0) : 0L;
    } finally {
      cache.load();
    }
    // The Flowable is lazy: the document query runs only when it is subscribed, on the io
    // scheduler, and each new subscription runs the query again.
    return new Pair<>(
        count,
        Flowable.<FileInfo>create(
            emitter -> {
              final PropertyCache documentCache =
                  factory.dataSource.database().projectSearchFilters().queryDocuments(
                      Optional.absent(),

                      typesFor(photoType),

                      Collections.emptySet(),
                      Optional.absent(),
                      Optional.of(false));
              try {
                // Each row becomes a Document and then a FileInfo. Checking cancellation before
                // every refresh stops reading once the subscriber cancels, and BUFFER keeps rows
                // the subscriber has not requested yet.
                while (!emitter.isCancelled() && documentCache.refresh()) {
                  emitter.onNext(FileCache.toFileInfo(documentFromCursor(documentCache)));
                }
                // Completion is skipped after cancellation; any exception from reading or mapping
                // ends the stream with onError instead.
                if (!emitter.isCancelled()) {
                  emitter.onComplete();
                }
              } catch (Exception e) {
                emitter.onError(e);
              } finally {
                documentCache.load();
              }
            },
            BackpressureStrategy.BUFFER)
            .subscribeOn(Schedulers.io()));
  }

  /** Delete entity with id 'id'. */
  public void delete(final long id) {
    // Removal is done by marking the id as ignored through the search filters.
    factory.dataSource.database().projectSearchFilters().markIgnored(id);
  }

  /** @return the MARKSET_XML file. */
  public Optional<File> markerSetFile() {
    // Only the first MARKSET_XML document of the marker-set fileable type is used, with no id
    // filter.
    Optional<File> markerSet = Optional.absent();
    final List<Document> documents =
        loadDocuments(
            Sets.newHashSet(FileType.MARKSET_XML),
            Collections.emptySet(),
            FileableType.FILEABLE_TYPE_MARKERSET);
    if (!documents.isEmpty()) {
      try {
        // A missing cached file, a file absent from disk and an IOException all fall back to
        // absent, which is then turned into the error below.
        markerSet = FileCache.cacheFile(documents.get(0).url(), false);
        if (!markerSet.isPresent() || !markerSet.get().exists()) {
          markerSet = Optional.absent();
        }
      } catch (final IOException e) {
        markerSet = Optional.absent();
      }
    }
    // Because absence throws InvalidModelException with the localized ERROR_NO_MARKER text, a
    // returned Optional is always present.
    if (!markerSet.isPresent()) {
      throw new InvalidModelException(Model.instance().text(Strings.ERROR_NO_MARKER));
    }
    return markerSet;
  }

  /** Select Documents based on file types, fileable ids and fileable type. */
  public List<Document> loadDocuments(
      final Set<FileType> fileTypes, final Set<Long> itemIds, final FileableType fileableType) {
    final List<Document> docs = Lists.newArrayList();
    final PropertyCache query =
        factory.dataSource.database().projectSearchFilters().queryDocuments(
            Optional.absent(),
            fileTypes,
            itemIds,
            Optional.of(fileableType),
            Optional.absent());
    try {
      // Every row is read into memory in cursor order before returning; load() runs even if
      // mapping a row throws.
      while (query.refresh()) {
        docs.add(documentFromCursor(query));
      }
    } finally {
      query.load();
    }
    return docs;
  }

  /**
   * Filters only by the furniture ids, passed as a list in the first query argument, with empty
   * type and item-id sets and no fileable type.
   */
  public List<Document> loadDocumentsFor(final Set<Long> furnitureIds) {
    final List<Document> docs = Lists.newArrayList();
    final PropertyCache query =
        factory.dataSource.database().projectSearchFilters().queryDocuments(
            Optional.of(Lists.newArrayList(furnitureIds)),
            Sets.newHashSet(),
            Sets.newHashSet(),
            Optional.absent(),
            Optional.absent());
    try {
      while (query.refresh()) {
        docs.add(documentFromCursor(query));
      }
    } finally {
      query.load();
    }
    return docs;
  }

  /**
   * Convenience form that wraps the single item in a one-element list.
   */
  public void attachDocuments(final Modelable item) {
    attachDocuments(Lists.newArrayList(item));
  }

  /** Attaches photos and typed data documents to the given items. */
  public void attachDocuments(final Collection<? extends Modelable> modelables) {
    final Set<FileType> fileTypes = Sets.newHashSet();
    final Set<Long> ids = Sets.newHashSet();
    // Only the first item's fileable type is kept, so a mixed collection is queried under that one
    // type.
    FileableType fileableType = null;
    // Items that share a fileable id are grouped so that one document reaches each of them. For
    // example, ids 7, 7 and 9 give {7: [a, b], 9: [c]}, and the query asks for ids {7, 9}.
    final Map<Long, List<Modelable>> idToItem = Maps.newHashMap();
    for (final Modelable modelable : modelables) {
      final Pair<FileableType, Long> itemType = modelable.getFileableInfo();
      ids.add(itemType.second);
      List<Modelable> modelableList = idToItem.get(itemType.second);
      if (modelableList == null) {
        modelableList = Lists.newArrayList();
        idToItem.put(itemType.second, modelableList);
      }
      modelableList.add(modelable);
      if (fileableType == null) {
        fileableType = itemType.first;
      }
      // The requested file types are the union over all items: PHOTO for single or multiple photo
      // holders, each declared photo key, and the four typed-data types.
      if (modelable instanceof PhotoableSingle) {
        fileTypes.add(FileType.PHOTO);
      }
      if (modelable instanceof PhotoableMultiple) {
        fileTypes.add(FileType.PHOTO);
      }
      if (modelable instanceof PhotoableWithKeys) {
        for (final FileType fileType : ((PhotoableWithKeys) modelable).photoKeys()) {
          fileTypes.add(fileType);
        }
      }
      if (modelable instanceof TypedDataable) {
        fileTypes.add(FileType.ANCHOR);
        fileTypes.add(FileType.MODEL);
        fileTypes.add(FileType.PARAM);
        fileTypes.add(FileType.TEXTURE);
      }
    }

    // An empty collection issues no query.
    if (!ids.isEmpty()) {
      final List<Document> docs = loadDocuments(fileTypes, ids, fileableType);
      for (final Document document : docs) {
        final List<Modelable> items = idToItem.get(document.fileableId());
        // Interface checks use the first item of the group, while the setters are applied to every
        // item in it.
        final Modelable modelable = items.get(0);
        // Each PHOTO document replaces the single photo, so with several photo documents the last
        // one in query order wins. A document without a URL sets the photo to absent.
        if (modelable instanceof PhotoableSingle && document.fileType().equals(FileType.PHOTO)) {
          Optional<Photo> nullPhoto = Optional.absent();
          final Optional<Photo> photo =
              document.url().isPresent() ? Optional.of(new Photo(document)) : nullPhoto;
          for (final Modelable element : items) {
            ((PhotoableSingle) element).setPhoto(photo);
          }
        }
        if (modelable instanceof PhotoableMultiple && document.fileType().equals(FileType.PHOTO)) {
          if (document.url().isPresent()) {
            for (final Modelable element : items) {
              ((PhotoableMultiple) element).photos().add(new Photo(document));
            }
          }
          // The list is re-sorted after every PHOTO document, even when that document added no
          // photo.
          for (final Modelable element : items) {
            Collections.sort(((PhotoableMultiple) element).photos());
          }
        }
        if (modelable instanceof PhotoableWithKeys) {
          for (final FileType fileType : ((PhotoableWithKeys) modelable).photoKeys()) {
            // A keyed photo is set only when the document's type equals that key and the document
            // has a URL; keys with no matching document keep their previous value.
            if (document.url().isPresent() && document.fileType().equals(fileType)) {
              for (final Modelable element : items) {
                ((PhotoableWithKeys) element).setPhoto(fileType, Optional.of(new Photo(document)));
              }
            }
          }
        }
        // Only document types listed in FileCache.cacheableTypes become TypedData entries.
        if (modelable instanceof TypedDataable
            && FileCache.cacheableTypes.contains(document.fileType())) {
          for (final Modelable element : items) {
            // Furniture parts pass their relationship into TypedData; other items pass null.
            final PartInstance relationship =
                element instanceof FurniturePart ? ((FurniturePart) element).relationship() : null;
            if (document.url().isPresent()) {
              ((TypedDataable) element).getTypedDatas().add(new TypedData(document, relationship));
            }
          }
        }
      }
    }
  }

  /** Document constructor by cursor. */
  public static Document documentFromCursor(final PropertyCache cursor) {
    // Arguments follow the Document constructor rather than column order: column 7 supplies the
    // file type ahead of column 5, and column 6 supplies the fileable type after it. Any change to
    // the query's column list must be mirrored here.
    return new Document(
        cursor.getLong(0),
        cursor.getString(1),
        cursor.getLong(2),
        cursor.getLong(3),
        cursor.getLong(4),
        FileType.fromValue(cursor.getString(7)),
        cursor.getLong(5),
        FileableType.fromValue(cursor.getString(6)),
        cursor.findString(8),
        cursor.getBoolean(9));
  }
}
