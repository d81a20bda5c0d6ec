/*
 * Refreshes one cache table from the server. A static table pairs each handled CacheType with its
 * ApiType, in both directions. sync picks between two paths: a full download, where every request
 * from ApiObjectLoader is written through CacheDatabase.synchronize one after another, and an
 * incremental update, which first deletes rows the server reports as removed since the last
 * refresh and then synchronizes only the rows changed since then. Both paths use the table from
 * Repositories and the database from StorageProvider, and return a Flowable that must be
 * subscribed for any request or write to happen.
 */
package com.talrerel.osmose.android.api;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.api.ApiManager.ApiMode;
import com.talrerel.osmose.android.api.ApiManager.ApiType;
import com.talrerel.osmose.core.model.objects.server.Date;
import com.talrerel.osmose.core.model.objects.server.Removable;
import com.talrerel.osmose.core.loader.ObservableBridge;
import com.talrerel.osmose.core.loader.RetryHandler;
import com.talrerel.osmose.core.storage.Repositories;
import com.talrerel.osmose.core.storage.StorageProvider;
import com.talrerel.osmose.core.database.tables.BaseTable;
import com.talrerel.osmose.core.cache2.CacheDatabase;
import com.talrerel.osmose.core.cache2.CacheDatabase.CacheType;
import com.talrerel.osmose.core.cache2.DeleteFileFunction;
import com.talrerel.osmose.core.cache2.LongSumFunction;
import com.talrerel.osmose.core.sync.MapParameters;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/** Manages  objects synchronization. */
public final class ObjectSyncManager {

  /** Cache table type for each API type. */
  private static final Map<ApiType, CacheType> endpointByType = Maps.newHashMap();

  /**
   * Provides corresponding {@code ApiType} for a cache table type. The {@code
   * endpointByType} object is built backward.
   */
  private static final Map<CacheType, ApiType> typeByEndpoint = Maps.newHashMap();

  static {
    // Looping over CacheType.values() means only existing constants get an entry; each case adds
    // one pair, and some names differ between the enums, e.g. CATEGORY_CAPTURE_LINK maps to
    // ApiType.CATEGORY_CAPTURES_LINKS and OPTION to ApiType.OPTIONS.
    for (CacheType category : CacheType.values()) {
      switch (category) {
        case ACCESSORIES:
          endpointByType.put(ApiType.ACCESSORIES, CacheType.ACCESSORIES);
          break;
        case ASSEMBLY_CONFIGURATIONS:
          endpointByType.put(
              ApiType.ASSEMBLY_CONFIGURATIONS, CacheType.ASSEMBLY_CONFIGURATIONS);
          break;
        case ASSEMBLY_LOCATION_LINKS:
          endpointByType.put(ApiType.ASSEMBLY_LOCATION_LINKS, CacheType.ASSEMBLY_LOCATION_LINKS);
          break;
        case ASSEMBLY_LOCATIONS:
          endpointByType.put(ApiType.ASSEMBLY_LOCATIONS, CacheType.ASSEMBLY_LOCATIONS);
          break;
        case ASSEMBLY_LINKS:
          endpointByType.put(ApiType.ASSEMBLY_LINKS, CacheType.ASSEMBLY_LINKS);
          break;
        case ASSEMBLY_THEMES:
          endpointByType.put(ApiType.ASSEMBLY_THEMES, CacheType.ASSEMBLY_THEMES);
          break;
        case ASSEMBLY_THEME_LINKS:
          endpointByType.put(ApiType.ASSEMBLY_THEME_LINKS, CacheType.ASSEMBLY_THEME_LINKS);
          break;
        case TRENDS:
          endpointByType.put(ApiType.TRENDS, CacheType.TRENDS);
          break;
        case CATALOGS:
          endpointByType.put(ApiType.CATALOGS, CacheType.CATALOGS);
          break;
        case CATEGORY_CAPTURE_LINK:
          endpointByType.put(ApiType.CATEGORY_CAPTURES_LINKS, CacheType.CATEGORY_CAPTURE_LINK);
          break;
        case COLLECTIONS:
          endpointByType.put(ApiType.COLLECTIONS, CacheType.COLLECTIONS);
          break;
        case COMMENTS:
          endpointByType.put(ApiType.COMMENTS, CacheType.COMMENTS);
          break;
        case COMPANIES:
          endpointByType.put(ApiType.COMPANIES, CacheType.COMPANIES);
          break;
        case DOCUMENTS:
          endpointByType.put(ApiType.DOCUMENTS, CacheType.DOCUMENTS);
          break;
        case DRESSING_CONFIGURATION:
          endpointByType.put(ApiType.DRESSING_CONFIGURATION, CacheType.DRESSING_CONFIGURATION);
          break;
        case DRESSING_SHADE_LINKS:
          endpointByType.put(ApiType.DRESSING_SHADE_LINKS, CacheType.DRESSING_SHADE_LINKS);
          break;
        case DYNAMIC_FIELD_LINK:
          endpointByType.put(ApiType.DYNAMIC_FIELD_LINKS, CacheType.DYNAMIC_FIELD_LINK);
          break;
        case ECOLIX_OPTIONS:
          endpointByType.put(ApiType.ECOLIX_OPTIONS, CacheType.ECOLIX_OPTIONS);
          break;
        case ECOLIX_CONFIGURATION_MATCHING:
          endpointByType.put(
              ApiType.ECOLIX_CONFIGURATION_MATCHING, CacheType.ECOLIX_CONFIGURATION_MATCHING);
          break;
        case FURNITURES:
          endpointByType.put(ApiType.FURNITURES, CacheType.FURNITURES);
          break;
        case FURNITURE_VARIANTS:
          endpointByType.put(ApiType.FURNITURE_VARIANTS, CacheType.FURNITURE_VARIANTS);
          break;
        case FURNITURE_VARIANT_LINKS:
          endpointByType.put(ApiType.FURNITURE_VARIANT_LINKS, CacheType.FURNITURE_VARIANT_LINKS);
          break;
        case HOMEPAGES:
          endpointByType.put(ApiType.HOMEPAGES, CacheType.HOMEPAGES);
          break;
        case OPTION:
          endpointByType.put(ApiType.OPTIONS, CacheType.OPTION);
          break;
        case OPTION_ITEM:
          endpointByType.put(ApiType.OPTION_ITEM, CacheType.OPTION_ITEM);
          break;
        case POIS:
          endpointByType.put(ApiType.POIS, CacheType.POIS);
          break;
        case PPOIS:
          endpointByType.put(ApiType.PPOIS, CacheType.PPOIS);
          break;
        case PRICE_CONFIGURATION:
          endpointByType.put(ApiType.PRICE_CONFIGURATION, CacheType.PRICE_CONFIGURATION);
          break;
        case PRICE_CONFIGURATION_LINK:
          endpointByType.put(ApiType.PRICE_CONFIGURATION_LINK, CacheType.PRICE_CONFIGURATION_LINK);
          break;
        case PRODUCT_SHEET_FIELD:
          endpointByType.put(ApiType.PRODUCT_SHEET_FIELDS, CacheType.PRODUCT_SHEET_FIELD);
          break;
        case SERVER_CAPTURES:
          endpointByType.put(ApiType.SERVER_CAPTURES, CacheType.SERVER_CAPTURES);
          break;
        case SHADES:
          endpointByType.put(ApiType.SHADES, CacheType.SHADES);
          break;
        case CATEGORIES:
          endpointByType.put(ApiType.CATEGORIES, CacheType.CATEGORIES);
          break;
        case STRUCTURES:
          endpointByType.put(ApiType.STRUCTURES, CacheType.STRUCTURES);
          break;
        case TAGS:
          endpointByType.put(ApiType.TAGS, CacheType.TAGS);
          break;
        case TAG_LINKS:
          endpointByType.put(ApiType.TAG_LINKS, CacheType.TAG_LINKS);
          break;
        case THEMES:
          endpointByType.put(ApiType.THEMES, CacheType.THEMES);
          break;
        case THEME_LINKS:
          endpointByType.put(ApiType.THEME_LINKS, CacheType.THEME_LINKS);
          break;
        case VERSION:
          endpointByType.put(ApiType.VERSION, CacheType.VERSION);
          break;
        case ZONES:
          endpointByType.put(ApiType.ZONES, CacheType.ZONES);
          break;
        case ZONE_LINKS:
          endpointByType.put(ApiType.ZONE_LINKS, CacheType.ZONE_LINKS);
          break;
        // Any other CacheType gets no pair, so getObjectType returns null for it and sync would
        // run with a null ApiType.
        default:
          break;
      }
    }

    // Building opposite map.
    for (Map.Entry<ApiType, CacheType> entry : endpointByType.entrySet()) {
      // Each case puts a different CacheType as value, so inverting cannot overwrite a key and
      // HashMap iteration order does not matter.
      typeByEndpoint.put(entry.getValue(), entry.getKey());
    }
  }

  /**
   * Resolves {@code ApiType} for a cache table type.
   *
   * @param endpointName Cache table type.
   */
  public static ApiType getObjectType(CacheType endpointName) {
    // Returns null for a CacheType with no pair, since HashMap.get then finds no key.
    return typeByEndpoint.get(endpointName);
  }

  /**
   * Synchronizes given table.
   *
   * @param context Context used to fetch the server. Application context is a
   *     good candiate.
   * @param apiMode Api mode to use when fetching.
   * @param cacheType Table of the referential to synchronize.
   * @param clearAll Flag forwarded to the database synchronization.
   */
  public static Flowable<Boolean> sync(
      final Context context,
      final ApiMode apiMode,
      final CacheType cacheType,
      final boolean clearAll) {
    // Table object whose cacheable flag, name, columns and file list steer the rest of the method.
    final BaseTable table = Repositories.instance.cache.getCache(cacheType);
    // Same lookup as getObjectType; null when the cache type falls in the default case.
    final ApiType apiType = typeByEndpoint.get(cacheType);

    final Flowable<Boolean> syncObservable;
    // CACHED mode or a table that cannot be cached forces a full download; every other combination
    // takes the incremental branch.
    if (apiMode == ApiMode.CACHED || !table.isCacheable()) { // Full download.
      // One freshly built Date is shared by every request of this sync as its date source.
      final Flowable<Date> dateSource = Flowable.just(new Date());
      final List<Flowable<MapParameters>> remoteRequests =
          ApiObjectLoader.fetchObjects(context, apiMode, apiType);
      final List<Single<Boolean>> syncs = Lists.newArrayList();
      // The index drives the first and last flags: with three paths, i = 0 is first, i = 2 is last
      // and i = 1 is neither; a single path is both.
      for (int i = 0; i < remoteRequests.size(); i++) {
        final Flowable<MapParameters> remoteSource = remoteRequests.get(i);
        // toSingleDefault turns the completion of synchronize into a true.
        final Single<Boolean> rowAffectedObservable =
            StorageProvider.instance.cacheDatabase.synchronize(
                    remoteSource,
                    dateSource,
                    table,
                    clearAll,
                    i == 0, // first
                    i == remoteRequests.size() - 1) // last
                .toSingleDefault(true);
        syncs.add(rowAffectedObservable);
      }
      // Single.concat subscribes the writes one at a time in path order, so the first and last
      // flags are seen in sequence; it emits one true per path and completes empty when there are
      // no paths.
      syncObservable = Single.concat(syncs);
    } else { // Incremental update since the last refresh.
      // Flowable.just reads the timestamp now, when sync is called, not at subscription; cache()
      // replays that one value to both consumers, the zip with the cached ids and the later diff
      // request.
      final Flowable<Long> lastRefresh =
          Flowable.just(
                  StorageProvider.instance.cacheDatabase.getLastRefreshTimestamp(
                      Optional.of(table.getTableName())))
              .defaultIfEmpty(0L)
              .cache();
      // A date already cached by an earlier time fetch is reused; otherwise the server time is
      // requested on subscription, turned into a Date and cached through CacheDateFunction for the
      // next sync.
      final Optional<Date> cachedDate = Date.cachedDate();
      final Flowable<Date> dateSource;
      if (cachedDate.isPresent()) {
        dateSource = Flowable.just(cachedDate.get());
      } else {
        // Observable.defer calls TimeFetchCallable only when subscribed, and BUFFER keeps every
        // emitted item when converting to Flowable.
        dateSource =
            Observable.defer(TimeFetchCallable.create(context, apiMode))
                .map(DateMapper.getInstance())
                .toFlowable(BackpressureStrategy.BUFFER)
                .map(CacheDateFunction.getInstance());
      }
      // Captured once so the emitIds lambda below uses this database and table name whenever it is
      // subscribed.
      final CacheDatabase cacheDatabase = StorageProvider.instance.cacheDatabase;
      final String tableName = table.getTableName();
      // Runs in stages: the id lists from CacheDatabase.emitIds, paired with the last refresh
      // time, go to the toRemove request; each toRemove response is deleted locally before the
      // next; last(0L) waits for all deletions and emits 0 even when there were none, then the
      // same cached timestamp drives the diff request, whose flattened rows become the stream
      // handed to synchronize. lastRefresh emits one item, so the zip yields at most one toRemove
      // request. Both requests use ApiMode.DIRECT whatever apiMode was, run on the io scheduler
      // and retry through RetryHandler.
      final Flowable<MapParameters> rowAffectedObservable =
          Flowable.<List<Long>>create(
                  input -> CacheDatabase
                      .emitIds(cacheDatabase, tableName, input),
                  BackpressureStrategy.BUFFER)
              .zipWith(
                  lastRefresh,
                  (cachedIds, lastRefreshTime) ->
                      ApiManager.getService(ApiMode.DIRECT)
                          .flatMapPublisher(
                              service ->
                                  service.toRemove(
                                      ApiManager
                                              .getToRemovePath(
                                                  apiType),
                                      cachedIds,
                                      lastRefreshTime,
                                      TalrerelApplication
                                              .getApplicationId()))
                          .map(
                              MapObjectFunction
                                  .getInstance())
                          .subscribeOn(Schedulers.io())
                          .retryWhen(
                              new RetryHandler(
                                  "Getting objects to remove for "
                                      + ApiManager.getDisplayName(
                                          apiType))))
              .flatMap(DiffFunction.getInstance())
              .concatMapSingle(
                  diffParameters -> {
                    // Removes the listed ids from the table and deletes their files.
                    final List<BigDecimal> idsDecimal = diffParameters.getDecimalList("ids");
                    // Ids arrive as BigDecimal; longValue drops any fractional part before they go
                    // to Removable.
                    final List<Long> ids = Lists.newArrayList();
                    for (final BigDecimal idDecimal : idsDecimal) {
                      ids.add(idDecimal.longValue());
                    }
                    // The same Removable feeds the transaction, the file lookup and the row
                    // deletion, so all three see one id list.
                    final Removable removable = new Removable(ids);
                    final CacheDatabase db = StorageProvider.instance.cacheDatabase;
                    final Flowable<Long> transactionObservable;
                    // Tables with linked tables also get the deleteRemovedRows transaction for the
                    // removed ids, combined with the row deletion. Tables without links only
                    // delete rows.
                    if (!table
                        .getTableColumns()
                        .isEmpty()) {
                      transactionObservable =
                          Flowable.<Long>create(input -> CacheDatabase
                                  .deleteRemovedRows(db, removable, table, input),
                              BackpressureStrategy.BUFFER);
                    } else {
                      // null marks a table with no columns and selects the plain row deletion
                      // below.
                      transactionObservable = null;
                    }
                    // getFilesForIds runs here, before any row is deleted, since the deletion
                    // starts only when the returned Single is subscribed.
                    final Flowable deleteFilesObservable =
                        Flowable.fromIterable(table.getFilesForIds(removable.ids));
                    final Flowable<Long> deleteRowsObservable;

                    if (transactionObservable == null) {
                      deleteRowsObservable = db.deleteByIds(table.getTableName(), removable.ids);
                    } else {
                      // concatWith starts deleteByIds only after the deleteRemovedRows transaction
                      // has completed.
                      deleteRowsObservable =
                          transactionObservable.concatWith(db.deleteByIds(table.getTableName(), removable.ids));
                    }
                    // invalidate is called while the deletion is being assembled, ahead of the
                    // deletion itself.
                    table.invalidate();
                    // defaultIfEmpty makes a response with nothing deleted still contribute 0; row
                    // counts and file results are merged and folded from 0 with LongSumFunction
                    // into one Long, the Single that concatMapSingle waits on before handling the
                    // next response.
                    return (Single<Long>) deleteRowsObservable
                        .defaultIfEmpty(0L)
                        .mergeWith(deleteFilesObservable.map(DeleteFileFunction.getInstance()))
                        .reduce(0L, LongSumFunction.getInstance());
                  })
              .last(0L)
              .flatMapPublisher(ignored -> lastRefresh)
              .flatMap(
                  lastRefreshTime ->
                      ApiManager.getService(ApiMode.DIRECT)
                          .flatMapPublisher(
                              service ->
                                  service.diff(
                                      ApiManager
                                          .getDiffPath(
                                              apiType),
                                      lastRefreshTime,
                                      TalrerelApplication
                                          .getApplicationId()))
                          .compose(new ObservableBridge.ListFlattener<Map<String, Object>>())
                          .map(MapObjectMapper.getInstance())
                          .subscribeOn(Schedulers.io())
                          .retryWhen(
                              new RetryHandler(
                                  "Getting objects diff for "
                                      + ApiManager.getDisplayName(
                                          apiType))));
      // The incremental path produces one stream, so it is marked as both first and last.
      syncObservable =
          StorageProvider.instance
              .cacheDatabase.synchronize(
                      rowAffectedObservable,
                      dateSource,
                      table,
                      clearAll,
                      true,
                      true)
                  .toSingleDefault(true)
                  .toFlowable();
    }
    // The full path emits one true per request and the incremental path one true after the diff
    // has been written.
    return syncObservable;
  }
}
