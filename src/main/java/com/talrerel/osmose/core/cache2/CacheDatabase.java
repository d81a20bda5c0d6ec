/*
 * Manages the local cache database. Each CacheType pairs a table class with an optional data layer
 * type, and getCache builds one table object per type on first use and keeps it. create, upgrade
 * and refreshTables clear or rebuild those tables and the refresh_dates table;
 * getLastRefreshTimestamp reads that table's timestamps, and getRefreshStatus turns them into a
 * RefreshStatus. synchronize chains optional downloads, the source's prepared rows and batched
 * inserts, which run through SyncRunnable into insertRows. deleteRemovedRows, deleteByIds and
 * emitIds feed counts or ids to Rx emitters, and the search accessors expose single table objects
 * as search interfaces.
 */
package com.talrerel.osmose.core.cache2;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.loading.PhotoRequirement;
import com.talrerel.osmose.core.c.d.QueryProvider;
import com.talrerel.osmose.core.c.d.search.CaptureSearches;
import com.talrerel.osmose.core.c.d.search.CategorySearches;
import com.talrerel.osmose.core.c.d.search.ConfigurationSearches;
import com.talrerel.osmose.core.c.d.search.DocumentSearches;
import com.talrerel.osmose.core.c.d.search.FieldSearches;
import com.talrerel.osmose.core.c.d.search.FileSearches;
import com.talrerel.osmose.core.c.d.search.FileableSearches;
import com.talrerel.osmose.core.c.d.search.FurnitureSearches;
import com.talrerel.osmose.core.c.d.search.IdSearch;
import com.talrerel.osmose.core.c.d.search.LongSearches;
import com.talrerel.osmose.core.c.d.search.ObjectSearches;
import com.talrerel.osmose.core.c.d.search.OptionalIdSearches;
import com.talrerel.osmose.core.c.d.search.PartInstanceSearches;
import com.talrerel.osmose.core.c.d.search.PartSearches;
import com.talrerel.osmose.core.c.d.search.PriceSearches;
import com.talrerel.osmose.core.c.d.search.ProjectSearchFilters;
import com.talrerel.osmose.core.c.d.search.ProjectSearches;
import com.talrerel.osmose.core.c.d.search.SetSearches;
import com.talrerel.osmose.core.c.d.search.ShadeSearches;
import com.talrerel.osmose.core.c.d.search.StatusSearches;
import com.talrerel.osmose.core.c.d.search.TagSearches;
import com.talrerel.osmose.core.c.d.search.TextSearches;
import com.talrerel.osmose.core.c.d.search.UserSearches;
import com.talrerel.osmose.core.model.objects.server.Date;
import com.talrerel.osmose.core.model.objects.server.Removable;
import com.talrerel.osmose.core.storage.ListenerRepository;
import com.talrerel.osmose.core.storage.StorageProvider;
import com.talrerel.osmose.core.sync.CursorReader;
import com.talrerel.osmose.core.sync.MapParameters;
import com.talrerel.osmose.core.sync.QueryBuilder;
import com.talrerel.osmose.core.sync.AccessoryCursorFactory;
import com.talrerel.osmose.core.sync.TableRows;
import com.talrerel.osmose.core.sync.TableUtils;
import com.talrerel.osmose.core.sync.TypedValues;
import com.talrerel.osmose.core.database.tables.AccessoriesTable;
import com.talrerel.osmose.core.database.tables.AssemblyConfigurationTable;
import com.talrerel.osmose.core.database.tables.AssemblyLinkTable;
import com.talrerel.osmose.core.database.tables.AssemblyLocationLinkTable;
import com.talrerel.osmose.core.database.tables.AssemblyLocationsTable;
import com.talrerel.osmose.core.database.tables.AssemblyThemeLinksTable;
import com.talrerel.osmose.core.database.tables.AssemblyThemesTable;
import com.talrerel.osmose.core.database.tables.BaseTable;
import com.talrerel.osmose.core.database.tables.CatalogsTable;
import com.talrerel.osmose.core.database.tables.CategoryCaptureLinksTable;
import com.talrerel.osmose.core.database.tables.CategoryTable;
import com.talrerel.osmose.core.database.tables.CollectionTable;
import com.talrerel.osmose.core.database.tables.CommentsTable;
import com.talrerel.osmose.core.database.tables.CompanyTable;
import com.talrerel.osmose.core.database.tables.DocumentTable;
import com.talrerel.osmose.core.database.tables.DressingConfigurationTable;
import com.talrerel.osmose.core.database.tables.DressingShadeLinkTable;
import com.talrerel.osmose.core.database.tables.DynamicFieldLinkTable;
import com.talrerel.osmose.core.database.tables.EcolixConfigurationMatchingTable;
import com.talrerel.osmose.core.database.tables.EcolixOptionTable;
import com.talrerel.osmose.core.database.tables.FurnitureTable;
import com.talrerel.osmose.core.database.tables.FurnitureVariantsLinkTable;
import com.talrerel.osmose.core.database.tables.FurnitureVariantsTable;
import com.talrerel.osmose.core.database.tables.HomepageTable;
import com.talrerel.osmose.core.database.tables.OptionItemsTable;
import com.talrerel.osmose.core.database.tables.OptionsTable;
import com.talrerel.osmose.core.database.tables.PhotoPointsOfInformationTable;
import com.talrerel.osmose.core.database.tables.PointsOfInformationTable;
import com.talrerel.osmose.core.database.tables.PriceConfigurationLinksTable;
import com.talrerel.osmose.core.database.tables.PriceConfigurationTable;
import com.talrerel.osmose.core.database.tables.ProductSheetFieldTable;
import com.talrerel.osmose.core.database.tables.ServerCapturesTable;
import com.talrerel.osmose.core.database.tables.ShadesTable;
import com.talrerel.osmose.core.database.tables.StructuresTable;
import com.talrerel.osmose.core.database.tables.TagLinkTable;
import com.talrerel.osmose.core.database.tables.TagTable;
import com.talrerel.osmose.core.database.tables.ThemeLinkTable;
import com.talrerel.osmose.core.database.tables.ThemeTable;
import com.talrerel.osmose.core.database.tables.TrendsTable;
import com.talrerel.osmose.core.database.tables.VersionTable;
import com.talrerel.osmose.core.database.tables.ZoneLinkTable;
import com.talrerel.osmose.core.database.tables.ZonesTable;
import com.talrerel.osmose.core.util.ObjectUtils;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.callback.ListCallback;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for local SQLite manipulation.
 */
public class CacheDatabase extends ListenerRepository
implements CacheDatabaseApi, QueryProvider {

    /**
     * Lists every cached table. Each constant names a BaseTable subclass and the data layer type
     * handed to its constructor, or null for tables that have none. create and refreshTables walk
     * the tables in this declaration order. Every class listed must declare a constructor taking
     * (CacheDatabase, DataLayerType), because getCache looks that constructor up by reflection.
     */
    public enum CacheType {
        VERSION(VersionTable.class, DataLayerFactory.DataLayerType.VERSION),
        ACCESSORIES(AccessoriesTable.class, DataLayerFactory.DataLayerType.ACCESSORIES),
        ASSEMBLY_CONFIGURATIONS(AssemblyConfigurationTable.class, null),
        ASSEMBLY_LINKS(AssemblyLinkTable.class, null),
        ASSEMBLY_LOCATIONS(AssemblyLocationsTable.class, DataLayerFactory.DataLayerType.ASSEMBLY_LOCATIONS),
        ASSEMBLY_LOCATION_LINKS(AssemblyLocationLinkTable.class, null),
        ASSEMBLY_THEMES(AssemblyThemesTable.class, DataLayerFactory.DataLayerType.ASSEMBLY_THEMES),
        ASSEMBLY_THEME_LINKS(AssemblyThemeLinksTable.class, DataLayerFactory.DataLayerType.ASSEMBLY_THEME_LINKS),
        CATALOGS(CatalogsTable.class, DataLayerFactory.DataLayerType.CATALOGS),
        CATEGORY_CAPTURE_LINK(CategoryCaptureLinksTable.class, null),
        COLLECTIONS(CollectionTable.class, DataLayerFactory.DataLayerType.COLLECTIONS),
        COMMENTS(CommentsTable.class, null),
        COMPANIES(CompanyTable.class, null),
        DOCUMENTS(DocumentTable.class, DataLayerFactory.DataLayerType.DOCUMENTS),
        DRESSING_CONFIGURATION(DressingConfigurationTable.class, null),
        DRESSING_SHADE_LINKS(DressingShadeLinkTable.class, null),
        DYNAMIC_FIELD_LINK(DynamicFieldLinkTable.class, DataLayerFactory.DataLayerType.DYNAMIC_FIELD_LINKS),
        ECOLIX_CONFIGURATION_MATCHING(EcolixConfigurationMatchingTable.class, null),
        ECOLIX_OPTIONS(EcolixOptionTable.class, DataLayerFactory.DataLayerType.ECOLIX_OPTIONS),
        FURNITURES(FurnitureTable.class, DataLayerFactory.DataLayerType.FURNITURES),
        FURNITURE_VARIANTS(FurnitureVariantsTable.class, null),
        FURNITURE_VARIANT_LINKS(FurnitureVariantsLinkTable.class, DataLayerFactory.DataLayerType.FURNITURE_VARIANT_LINKS),
        HOMEPAGES(HomepageTable.class, null),
        OPTION(OptionsTable.class, DataLayerFactory.DataLayerType.OPTIONS),
        OPTION_ITEM(OptionItemsTable.class, DataLayerFactory.DataLayerType.OPTION_ITEMS),
        POIS(PointsOfInformationTable.class, null),
        PPOIS(PhotoPointsOfInformationTable.class, null),
        PRICE_CONFIGURATION(PriceConfigurationTable.class, DataLayerFactory.DataLayerType.PRICE_CONFIGURATIONS),
        PRICE_CONFIGURATION_LINK(PriceConfigurationLinksTable.class, DataLayerFactory.DataLayerType.PRICE_CONFIGURATION_LINKS),
        PRODUCT_SHEET_FIELD(ProductSheetFieldTable.class, DataLayerFactory.DataLayerType.PRODUCT_SHEET_FIELDS),
        SERVER_CAPTURES(ServerCapturesTable.class, DataLayerFactory.DataLayerType.SERVER_CAPTURES),
        SHADES(ShadesTable.class, DataLayerFactory.DataLayerType.SHADES),
        STRUCTURES(StructuresTable.class, DataLayerFactory.DataLayerType.STRUCTURES),
        TAGS(TagTable.class, null),
        TAG_LINKS(TagLinkTable.class, null),
        THEMES(ThemeTable.class, DataLayerFactory.DataLayerType.DRESSING_THEMES),
        THEME_LINKS(ThemeLinkTable.class, DataLayerFactory.DataLayerType.DRESSING_THEME_LINKS),
        TRENDS(TrendsTable.class, null),
        ZONES(ZonesTable.class, DataLayerFactory.DataLayerType.ZONES),
        ZONE_LINKS(ZoneLinkTable.class, null),
        CATEGORIES(CategoryTable.class, null);

        public final Class<? extends BaseTable> cacheClass;
        /**
         * May be null; getCache passes it to the table constructor unchanged.
         */
        public final DataLayerFactory.DataLayerType dataLayer;

        CacheType(final Class<? extends BaseTable> cacheClass, final DataLayerFactory.DataLayerType dataLayer) {
            this.cacheClass = cacheClass;
            this.dataLayer = dataLayer;
        }
    }

    /**
     * Holds one table object per CacheType. getCache fills it lazily and then reuses each entry,
     * so every caller asking for the same type shares the same instance.
     */
    private final Map<CacheType, BaseTable> caches = new HashMap<>();

    @Override
    public final void create() {
        // Clears every table before creating refresh_dates, so a fresh database starts with no
        // cached rows and no refresh history. Going through getCache here also instantiates every
        // table object.
        for (final CacheType type : CacheType.values())
            getCache(type).clearAll();
        // refresh_dates keeps one row per recorded refresh, holding the table name and a timestamp
        // in seconds; getRefreshStatus multiplies the timestamp by 1000 to compare it with
        // milliseconds.
        database.execute("CREATE TABLE refresh_dates (_id INTEGER PRIMARY KEY,table_name VARCHAR,timestamp INTEGER )");
        // The index on timestamp backs the newest-first ordering used by getLastRefreshTimestamp.
        database.execute("CREATE INDEX refresh_dates_timestamp_idx ON refresh_dates(timestamp)");
    }

    @Override
    public final boolean upgrade(int version, final int currentVersion) {
        // Databases older than version 91 are rebuilt from scratch
        if (version < 91) {
            // Rebuilds every table and drops refresh_dates, with the synchronous flag set.
            refreshTables(Optional.absent(), true);
            return true;
        } else
            return false;
    }

    @Override
    public final BaseTable getCache(final CacheType cacheImplementationClass) {
        // Looks the type up first, so the reflective construction below happens only once per
        // type.
        BaseTable cache = caches.get(cacheImplementationClass);
        if (cache == null) {
            try {
                // Loads the class by name and calls its (CacheDatabase, DataLayerType) constructor
                // with this database and the type's data layer, which may be null.
                cache = (BaseTable) Class.forName(cacheImplementationClass.cacheClass.getName()).getDeclaredConstructor(CacheDatabase.class, DataLayerFactory.DataLayerType.class)
                        .newInstance(this, cacheImplementationClass.dataLayer);
            } catch (final ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
                // Any reflection failure, including an exception thrown by the constructor,
                // surfaces as IllegalArgumentException naming the CacheType constant. Nothing is
                // stored in the map in that case, so a later call tries the construction again.
                throw new IllegalArgumentException("Error during cache creation : " + cacheImplementationClass.name(), e);
            }
            caches.put(cacheImplementationClass, cache);
        }
        return cache;
    }

    @Override
    public final RefreshStatus getRefreshStatus(final PhotoRequirement photoRequirement, final boolean offlineMode) {
        boolean refreshObligatory;
        // Selects the ids of the categories table. Only whether a first row exists matters, so no
        // result types are requested. A false first refresh means there is no category row, which
        // counts as an empty cache and takes precedence over every other status.
        final CursorReader categories = database.query(QueryBuilder.create(20).select("categories", false, "_id")
                .from("categories")
                .toString(), new CursorReader.DataType[0]);
        try {
            refreshObligatory = !categories.refresh();
        } finally {
            // Runs in finally, so load is called on the reader even when refresh throws.
            categories.load();
        }
        if (refreshObligatory)
            //serverCache is empty
            return RefreshStatus.EMPTY;
        else if (DataLayerFactory.documents()
                .hasDocuments(photoRequirement, offlineMode))
            //some photo must be downloaded
            return RefreshStatus.FILES_TO_DOWNLOAD;
        else {
            // Milliseconds since the latest refresh of any table; the stored timestamp is in
            // seconds. With no refresh_dates row the timestamp is 0, so lastRefreshIn equals the
            // current time, exceeds any positive validity and gives OUTDATED.
            final long lastRefreshIn = System.currentTimeMillis() - getLastRefreshTimestamp(Optional.absent()) * 1000;
            // Allowed age of the cache in days, read from the stored status. A value of 0 or less
            // makes the millisecond limit non-positive and disables the OUTDATED check below.
            final long validityInDays = StorageProvider.instance.status.getDaysBeforeOutdatedCache();
            final long imagesValidityInMillis;
            // When photoRequirement is not ALL but hasDocuments reports documents for ALL,
            // validity is capped at 7 days. A configured 30 days becomes 7 * 86400000 = 604800000
            // ms, while a configured 3 days stays 3 * 86400000 = 259200000 ms.
            if (!photoRequirement.equals(PhotoRequirement.ALL) && DataLayerFactory.documents()
                    .hasDocuments(PhotoRequirement.ALL, offlineMode))
                imagesValidityInMillis = Math.min(validityInDays, 7) * 86400000L;
            else
                imagesValidityInMillis = validityInDays * 86400000L;
            // Example: a refresh 10 days ago gives lastRefreshIn = 864000000 ms, which is above
            // the 604800000 ms of a 7-day limit, so the result is OUTDATED. If that check passes,
            // a cache older than 604800000 ms is still REFRESH_RECOMMANDED.
            if (imagesValidityInMillis > 0 && lastRefreshIn > imagesValidityInMillis)
                //It's time to sync the cache with the server
                return RefreshStatus.OUTDATED;
            else {
                StorageProvider.instance.status.isUseCachedJson();
                // A refresh is recommended after 7 days
                if (lastRefreshIn > 604800000L)
                    return RefreshStatus.REFRESH_RECOMMANDED; else
                    return RefreshStatus.OK;
            }
        }
    }

    public final long getLastRefreshTimestamp(final Optional<String> table) {
        // Selects the stored timestamps newest first, so the first row is the latest refresh.
        final QueryBuilder getLastRefresh = QueryBuilder.create(30).select("refresh_dates", false, "timestamp")
                .from("refresh_dates");
        // With a table name, only that table's rows count; otherwise the latest refresh of any
        // table is returned.
        if (table.isPresent())
            getLastRefresh.where("refresh_dates", "table_name", table.get());
        getLastRefresh.orderBy("refresh_dates", "timestamp", QueryBuilder.Direction.DESC);
        final CursorReader lastRefresh = database.query(getLastRefresh.toString(), CursorReader.DataType.LONG);
        try {
            // Returns the timestamp in seconds, or 0 when no matching row exists, which
            // getRefreshStatus treats as a refresh at the epoch.
            if (lastRefresh.refresh()) return lastRefresh.getLong(0);
            return 0;
        } finally {
            lastRefresh.load();
        }
    }

    @Override
    public final void refreshAsync(Optional<CacheType> table, final ListCallback<Throwable> onTablesRefreshed) {
        try {
            // Runs on the calling thread with synchronous false. A thrown exception is passed to
            // the callback instead of propagating to the caller.
            refreshTables(table, false);
        } catch (final Exception e) {
            onTablesRefreshed.call(e);
        }
    }

    private void refreshTables(final Optional<CacheType> table, final boolean synchronous) {
        // Everything below runs in one transaction. setTransactionSuccessful is reached only when
        // no step throws, and endTransaction in finally ends the transaction on every path.
        database.beginTransaction();
        try {
            if (table.isPresent()) {
                // Resets a single table, then deletes its refresh_dates rows, both for its own
                // table name and for each table named first in its column pairs. Those tables then
                // count as never refreshed.
                final BaseTable toRecreate = getCache(table.get());
                toRecreate.reset();
                final List<String> tables = Lists.newArrayList(toRecreate.getTableName());
                for (final Pair<String, String> col : toRecreate.getTableColumns()) tables.add(col.first);
                database.delete("refresh_dates", QueryBuilder.whereInClause("refresh_dates", "table_name", tables));
            } else {
                // Without a table, every cache is recreated in enum order and refresh_dates is
                // dropped as a whole, which removes all refresh history.
                for (final CacheType tableDefinition : CacheType.values())
                    getCache(tableDefinition).recreate(synchronous);
                TableUtils.dropTable(database, "refresh_dates", synchronous);
            }
            database.setTransactionSuccessful();
        } finally {
            if (database != null) database.endTransaction();
        }
    }

    // Deletes, in every linked table, the rows referencing the removed ids and emits each deleted count
    public static void deleteRemovedRows(final CacheDatabase manager, final Removable removable, final CacheSource source,
            final FlowableEmitter<Long> emitter) {
        // Issues one delete per removed id and per (table, column) pair of the source: 2 ids and 3
        // pairs give 6 deletes and 6 emitted counts.
        for (final long id : removable.ids) {
            // Cancellation is checked before each id and each delete, so a cancelled subscriber
            // stops further deletes and receives no completion.
            if (emitter.isCancelled())
                break;
            for (final Pair<String, String> column : source.getTableColumns()) {
                if (emitter.isCancelled())
                    break;
                final String tableName = column.first;
                final String columnName = column.second;
                // Deletes the rows whose linking column equals the id and emits the number of rows
                // affected.
                emitter.onNext((long) manager.database.delete(tableName, QueryBuilder.whereEqualsClause(tableName, columnName, id)));
            }
        }
        if (!emitter.isCancelled())
            emitter.onComplete();
    }

    @SuppressWarnings("SameParameterValue")
    private List<Long> selectIds(final String tableName) {
        final List<Long> tableIds = Lists.newArrayList();
        final CursorReader ids = database.query(QueryBuilder.create(20).select(tableName, false, "_id")
                .from(tableName)
                .toString(), CursorReader.DataType.LONG);
        try {
            // Each successful refresh yields one row, whose first column is added; the list keeps
            // cursor order.
            while (ids.refresh())
                tableIds.add(ids.getNullableLong(0));
        } finally {
            ids.load();
        }
        return tableIds;
    }

    // Deletes the rows in batches and emits the number of rows deleted by each batch
    public final Flowable<Long> deleteByIds(final String idTable, final List<Long> ids) {
        // Nothing runs until the Flowable is subscribed. BUFFER keeps every emitted count until
        // the subscriber requests it.
        return Flowable.create(emitter -> {
            try {
                // forEachBatch splits the ids into batches, so each batch is deleted with a single
                // IN clause instead of one statement per id.
                ObjectUtils.forEachBatch(ids, batch -> {
                    long result = database.delete(idTable, QueryBuilder.whereInClause(idTable, "_id", batch));
                    emitter.onNext(result);
                });
                // Completion is skipped for a cancelled subscriber. Any exception, whether from
                // building the clause or from a delete, goes to onError.
                if (!emitter.isCancelled())
                    emitter.onComplete();
            } catch (final Exception e) {
                emitter.onError(e);
            }
        }, BackpressureStrategy.BUFFER);
    }

    public final Completable synchronize(
    final Flowable<MapParameters> conditions,
    final Flowable<Date> previousRefreshDate,
    final CacheSource handler,
    final boolean synchronous,
    final boolean downloadBeforeSync,
    final boolean downloadAfterSync) {
        // Read once when synchronize is called, so a later change to the setting does not affect
        // this chain.
        final boolean useCache = StorageProvider.instance
                .status.isUseCachedJson();
        final Completable downloadStuffBeforeSyncStep;
        // With downloadBeforeSync, the source's full download must finish before any row is
        // prepared; otherwise an already completed step takes its place.
        if (downloadBeforeSync) downloadStuffBeforeSyncStep = handler.downloadAll(synchronous, useCache);
        else downloadStuffBeforeSyncStep = Completable.complete();
        // Builds one stream of TableRows: first the source's prepared rows, then the rows
        // AccessoryCursorFactory derives from the previous refresh date for the source's table.
        // The stream is then grouped into lists of at most 1000. With prefetch 1 these lists are
        // inserted one after another on the io scheduler, each by a SyncRunnable in its own
        // transaction, so a failing list stops the chain while lists already committed remain.
        final Completable step = downloadStuffBeforeSyncStep.andThen(handler.prepareUpdates(conditions))
                .concatWith(previousRefreshDate.compose(new AccessoryCursorFactory(handler.getTableName())))
                .buffer(1000) // Only take 1000 rows operations at a time
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .concatMapCompletable(sync -> Completable.fromRunnable(SyncRunnable.create(this, sync, handler)), 1);
        // File downloads for the source start only after every batch has been inserted.
        if (downloadAfterSync)
            return step.andThen(handler.downloadFiles(useCache));
        else
            return step;
    }

    /**
     * Inserts one batch inside a single transaction. The batch must be a list of TableRows, each
     * holding the rows for the table named by its name field; any other element type fails on the
     * cast.
     */
    @SuppressWarnings("unchecked")
    static void insertRows(final CacheDatabase manager, final List ids, final CacheSource source) {
        manager.database.beginTransaction();
        try {
            for (final TableRows rows : (List<TableRows>) ids) {
                for (final TypedValues typedValues : rows.rows) {
                    final long rowId = manager.database.insert(rows.name, typedValues);
                    // An insert returning a row id of 0 or less aborts the batch. The exception
                    // skips setTransactionSuccessful, so the transaction ends without being marked
                    // successful, and the error message carries the source's table name.
                    if (rowId <= 0) {
                        final IllegalStateException illegalStateException = new IllegalStateException("No rows inserted ! " + source.getTableName());
                        throw illegalStateException;
                    }
                }
            }
            manager.database.setTransactionSuccessful();
        } finally {
            manager.database.endTransaction();
        }
    }

    /**
     * Emits one list holding every _id of the table and then completes, checking cancellation
     * before each signal; a query failure goes to onError.
     */
    public static void emitIds(final CacheDatabase manager, final String tableName, final FlowableEmitter<List<Long>> emitter) {
        try {
            if (!emitter.isCancelled())
                emitter.onNext(manager.selectIds(tableName));
            if (!emitter.isCancelled())
                emitter.onComplete();
        } catch (final Exception e) {
            emitter.onError(e);
        }
    }

    /**
     * Each accessor below returns the lazily created table object of one CacheType, cast to its
     * table class, which serves as that search interface. The pairing is fixed here: for example,
     * configuration searches come from the accessories table and status searches from the version
     * table.
     */
    @Override
    public final ConfigurationSearches configurationSearches() {
        return (AccessoriesTable) getCache(CacheType.ACCESSORIES);
    }

    @Override
    public final ProjectSearches projectSearches() {
        return (AssemblyThemesTable) getCache(CacheType.ASSEMBLY_THEMES);
    }

    @Override
    public final IdSearch idSearches() {
        return (AssemblyThemeLinksTable) getCache(CacheType.ASSEMBLY_THEME_LINKS);
    }

    @Override
    public final FileableSearches fileableSearches() {
        return (AssemblyLocationsTable) getCache(CacheType.ASSEMBLY_LOCATIONS);
    }

    @Override
    public final CategorySearches categorySearches() {
        return (CatalogsTable) getCache(CacheType.CATALOGS);
    }

    @Override
    public final FileSearches fileSearches() {
        return (CollectionTable) getCache(CacheType.COLLECTIONS);
    }

    @Override
    public final OptionalIdSearches optionalIdSearches() {
        return (ProductSheetFieldTable) getCache(CacheType.PRODUCT_SHEET_FIELD);
    }

    @Override
    public final FieldSearches fieldSearches() {
        return (DynamicFieldLinkTable) getCache(CacheType.DYNAMIC_FIELD_LINK);
    }

    @Override
    public final ProjectSearchFilters projectSearchFilters() {
        return (DocumentTable) getCache(CacheType.DOCUMENTS);
    }

    @Override
    public final PartSearches partSearches() {
        return (ThemeTable) getCache(CacheType.THEMES);
    }

    @Override
    public final ShadeSearches shadeSearches() {
        return (ThemeLinkTable) getCache(CacheType.THEME_LINKS);
    }

    @Override
    public final CaptureSearches captureSearches() {
        return (EcolixOptionTable) getCache(CacheType.ECOLIX_OPTIONS);
    }

    @Override
    public final FurnitureSearches furnitureSearches() {
        return (FurnitureTable) getCache(CacheType.FURNITURES);
    }

    @Override
    public final TagSearches tagSearches() {
        return (FurnitureVariantsLinkTable) getCache(CacheType.FURNITURE_VARIANT_LINKS);
    }

    @Override
    public final TextSearches textSearches() {
        return (OptionItemsTable) getCache(CacheType.OPTION_ITEM);
    }

    @Override
    public final UserSearches userSearches() {
        return (OptionsTable) getCache(CacheType.OPTION);
    }

    @Override
    public final ObjectSearches objectSearches() {
        return (PriceConfigurationTable) getCache(CacheType.PRICE_CONFIGURATION);
    }

    @Override
    public final PriceSearches priceSearches() {
        return (PriceConfigurationLinksTable) getCache(CacheType.PRICE_CONFIGURATION_LINK);
    }

    @Override
    public final SetSearches setSearches() {
        return (ServerCapturesTable) getCache(CacheType.SERVER_CAPTURES);
    }

    @Override
    public final PartInstanceSearches partInstanceSearches() {
        return (ShadesTable) getCache(CacheType.SHADES);
    }

    @Override
    public final LongSearches longSearches() {
        return (StructuresTable) getCache(CacheType.STRUCTURES);
    }

    @Override
    public final StatusSearches statusSearches() {
        return (VersionTable) getCache(CacheType.VERSION);
    }

    /**
     * Document searches come from the zones table, while the documents table backs
     * projectSearchFilters.
     */
    @Override
    public final DocumentSearches documentSearches() {
        return (ZonesTable) getCache(CacheType.ZONES);
    }
}
